/*
 * Applies a flush result to UI state by bumping the revision, setting a Spanish status line, and
 * setting the error on failure only.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

internal class FlushPendingResultAction(
    private val result: Pair<Boolean, String>,
    private val pendingSalesRevision: MutableState<Int>,
    private val status: MutableState<String>,
    private val error: MutableState<String>,
) {
    operator fun invoke() {
        // Incremented on both success and failure.
        pendingSalesRevision.value++
        status.value = if (result.first) {
            "Pendientes sincronizados."
        } else {
            "No se pudo enviar: ${result.second}"
        }
        if (!result.first) {
            error.value = result.second
        }
    }
}
