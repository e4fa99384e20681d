/*
 * Switches the movements view to the local cache by clearing server groups, unsetting the loaded
 * flag, ending loading and setting a status.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun mostrarCacheLocalLimitada(
    serverGroups: MutableState<List<JSONObject>>,
    serverPageLoaded: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    status: MutableState<String>
) {
    serverGroups.value = emptyList()
    serverPageLoaded.value = false
    loading.value = false
    status.value = "Mostrando una caché local limitada de movimientos."
}
