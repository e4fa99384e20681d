/*
 * Resets the signature-saving flags after a failed save and shows the exception as a Spanish error
 * message.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

internal class SaveSaleFatalErrorAction(
    private val e: Exception,
    private val guardandoFirma: MutableState<Boolean>,
    private val showSignature: MutableState<Boolean>,
    private val orientacionBloqueada: MutableState<Boolean>,
    private val error: MutableState<String>,
) {
    operator fun invoke() {
        guardandoFirma.value = false
        showSignature.value = false
        orientacionBloqueada.value = false
        // Falls back to the exception's simple class name when its message is null.
        error.value = "Error fatal guardando venta: ${e.message ?: e.javaClass.simpleName}"
    }
}
