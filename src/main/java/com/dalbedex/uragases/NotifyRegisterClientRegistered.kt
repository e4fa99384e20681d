package com.dalbedex.uragases

/**
 * Entrega la identificacion del cliente registrado al llamador.
 */
private fun notifyRegisterClientRegistered(
    onRegistered: (String) -> Unit,
    identificacion: androidx.compose.runtime.MutableState<String>
) {
    // Passes the current string value, so later edits to the state don't reach the callback.
    onRegistered(identificacion.value)
}
