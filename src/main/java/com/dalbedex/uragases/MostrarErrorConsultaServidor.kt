/*
 * Handles a failed server query by ending loading, dropping server groups and the loaded-page
 * flag, and reporting the error.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun mostrarErrorConsultaServidor(
    e: Exception,
    loading: MutableState<Boolean>,
    serverGroups: MutableState<List<JSONObject>>,
    serverPageLoaded: MutableState<Boolean>,
    error: MutableState<String>
) {
    loading.value = false
    serverGroups.value = emptyList()
    serverPageLoaded.value = false
    // Falls back to the exception's simple class name when its message is null.
    error.value = "No se pudo consultar servidor. Se muestra la caché local limitada: ${e.message ?: e::class.java.simpleName}"
}
