package com.dalbedex.uragases

/**
 * Muestra el error devuelto al registrar un cliente.
 */
private fun reportRegisterClientError(e: Exception, status: androidx.compose.runtime.MutableState<String>) {
    // The string template renders a null message as "Error: null".
    status.value = "Error: ${e.message}"
}
