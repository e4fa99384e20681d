/*
 * Fills the movements screen state in two steps inside one coroutine. First the local snapshot is
 * loaded on the IO dispatcher and applied at once. Then, when online, one server page of movement
 * groups is fetched with the current filters. Results, paging and errors are written into the
 * MutableState arguments by helper functions. Loading is set before the coroutine starts, so
 * progress shows immediately.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads the movement screen: the local snapshot first (catalogues and the limited local movements),
 * then, online, one page of movement groups from the server with the list filters.
 */
fun cargarMovimientos(
    scope: CoroutineScope,
    page: MutableState<Int>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    status: MutableState<String>,
    isOnline: Boolean,
    user: SessionUser,
    currentContext: Context?,
    bodegas: MutableState<List<JSONObject>>,
    presentaciones: MutableState<List<JSONObject>>,
    marcas: MutableState<List<JSONObject>>,
    rows: MutableState<List<JSONObject>>,
    userBodegaMovimiento: Int,
    clientes: MutableState<List<JSONObject>>,
    origenId: MutableState<String>,
    serverGroups: MutableState<List<JSONObject>>,
    serverPageLoaded: MutableState<Boolean>,
    search: MutableState<String>,
    tipoFiltro: MutableState<String>,
    bodegaFiltro: MutableState<String>,
    serverTotal: MutableState<Int>,
    serverPages: MutableState<Int>,
    targetPage: Int = page.value
) {
    // Without a context nothing is loaded and loading stays as it was.
    val context = currentContext ?: return
    loading.value = true
    scope.launch {
        val snapshot = withContext(Dispatchers.IO) { loadMovimientosSnapshot(context, user) }
        cargarSnapshotLocalMovimientos(snapshot, user, userBodegaMovimiento, rows, bodegas, presentaciones, marcas, clientes, origenId)
        // Offline, the local rows are final and the helper settles the loading and status state.
        if (!isOnline) return@launch mostrarCacheLocalLimitada(serverGroups, serverPageLoaded, loading, status)
        try {
            // Zero or negative targets ask for page 1, at 20 groups per page.
            val params = mutableMapOf("page" to targetPage.coerceAtLeast(1).toString(), "per_page" to "20")
            // Filters are sent only when set; the search text is trimmed.
            if (search.value.isNotBlank()) params["q"] = search.value.trim()
            if (tipoFiltro.value.isNotBlank()) params["tipo"] = tipoFiltro.value
            if (bodegaFiltro.value.isNotBlank()) params["id_bodega"] = bodegaFiltro.value
            val res = withContext(Dispatchers.IO) { ServerApi.get("inventory_move_groups", userScopedParams(user, params)) }
            // A response without items yields an empty page.
            val items = (res.optJSONArray("items") ?: JSONArray()).toObjectList()
            aplicarPaginaServidor(items, res, targetPage.coerceAtLeast(1), serverGroups, serverPageLoaded, serverTotal, serverPages, page, loading, status)
        } catch (e: Exception) {
            mostrarErrorConsultaServidor(e, loading, serverGroups, serverPageLoaded, error)
        }
    }
}
