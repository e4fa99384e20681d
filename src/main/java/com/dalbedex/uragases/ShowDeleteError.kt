package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

internal class ShowDeleteError(
    private val error: MutableState<String?>
) {
    /**
     * Writes a fixed message; no exception details reach this state.
     */
    suspend operator fun invoke() {
        error.value = "Error al eliminar"
    }
}
