package com.dalbedex.uragases

/**
 * Libera la bandera visual del registro de cliente.
 */
private fun clearRegisterClientRegistering(state: androidx.compose.runtime.MutableState<Boolean>) {
    // Writing false ends the registering indicator; repeating the call changes nothing.
    state.value = false
}
