/*
 * Two ways to report a failed delete: the class sets a fixed message, and the function shows the
 * exception's own text and clears the selected group.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class ShowDeleteError(
    private val error: MutableState<String?>
) {
    suspend operator fun invoke() {
        error.value = "Error al eliminar"
    }
}

internal fun showDeleteError(
    e: Exception,
    error: MutableState<String>,
    selectedGroup: MutableState<JSONObject?>
) {
    // With a null message the class name is shown, for example IllegalStateException.
    error.value = e.message ?: e.javaClass.simpleName
    selectedGroup.value = null
}
