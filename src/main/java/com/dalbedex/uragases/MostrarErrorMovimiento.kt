/*
 * Puts the exception message, behind a fixed prefix, into the error state.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

internal suspend fun mostrarErrorMovimiento(e: Exception, error: MutableState<String>) {
    error.value = "Error al registrar el movimiento: ${e.message}"
}
