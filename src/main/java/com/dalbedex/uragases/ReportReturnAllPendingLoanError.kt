package com.dalbedex.uragases

/**
 * Muestra el error de la devolucion masiva en la pantalla de prestamos.
 */
internal fun reportReturnAllPendingLoanError(e: Exception, state: androidx.compose.runtime.MutableState<String>) {
    // Exception.message can be null; the simple class name, e.g. "IllegalStateException", is shown
    // instead.
    state.value = e.message ?: e.javaClass.simpleName
}
