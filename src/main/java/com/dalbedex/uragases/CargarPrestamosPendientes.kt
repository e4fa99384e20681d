/*
 * Loads and returns pending cylinder loans. Loading shows the cached list first and, online,
 * replaces it with the server's answer, which also rewrites or merges into the cache. Returning
 * everything groups the pending references by operation group and sends one movement per loan
 * through executeOrQueueAction, then reloads the list.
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
 * Shows the cached pending loans at once; online, the server's list (or, with busqueda, its search
 * result) then replaces them and the cache.
 */
fun cargarPrestamosPendientes(
    isOnline: Boolean,
    scope: CoroutineScope,
    loadingPrestamos: MutableState<Boolean>,
    status: MutableState<String>,
    user: SessionUser,
    currentContext: Context?,
    prestamosPendientes: MutableState<List<JSONObject>>,
    error: MutableState<String>,
    busqueda: String = ""
) {
    val context = currentContext ?: return
    loadingPrestamos.value = true
    scope.launch {
        // The cache is read on IO and shown before any network call.
        val cached = withContext(Dispatchers.IO) { loadCachedPrestamos(context, user) }
        applyCachedPrestamos(prestamosPendientes, cached)
        if (!isOnline) return@launch applyCachedPrestamosStatus(cached, loadingPrestamos, status)
        try {
            // A single request of up to 5000 rows; a search adds q.
            val params = mutableMapOf("limit" to "5000")
            if (busqueda.isNotBlank()) params["q"] = busqueda.trim()
            val res = withContext(Dispatchers.IO) { ServerApi.get("inventory_loans_pending", userScopedParams(user, params)) }
            // Rows are read from rows, else items, else none.
            val remote = (res.optJSONArray("rows") ?: res.optJSONArray("items") ?: JSONArray()).toObjectList()
            val scoped = withContext(Dispatchers.IO) {
                // A full list replaces the cache; a search result is only merged, so cached rows
                // outside the search are kept.
                if (busqueda.isBlank()) replacePendingLoanCache(context, user, remote) else mergePendingLoanSearch(context, user, remote)
            }
            applyRemotePrestamos(scoped, res, prestamosPendientes, loadingPrestamos, status)
        } catch (e: Exception) {
            applyPrestamosError(e, loadingPrestamos, error)
        }
    }
}

/** Returns everything still pending: one REGRESAR PRESTADOS movement per loan, with all its pending references. */
suspend fun regresarTodosPrestamosPendientes(
    context: Context,
    user: SessionUser,
    isOnline: Boolean,
    scope: CoroutineScope,
    prestamosPendientes: MutableState<List<JSONObject>>,
    loadingPrestamos: MutableState<Boolean>,
    status: MutableState<String>,
    error: MutableState<String>,
    regresandoTodos: MutableState<Boolean>
) {
    try {
        // Each grupo_operacion value is one loan.
        val prestamos = prestamosPendientes.value.groupBy { safeString(it, "grupo_operacion") }.values
        prestamos.forEach { refs ->
            val (llenas, vacias) = refs.map {
                InventoryMoveLine(
                    idPresentacion = safeString(it, "id_presentacion"),
                    idMarca = safeString(it, "id_marca"),
                    cantidad = safeString(it, "cantidad_pendiente"),
                    estadoCilindro = estadoCilindroLabel(safeString(it, "estado_cilindro"))
                )
            }.partition { it.estadoCilindro != "Vacio" }
            // The first reference supplies the loan's header fields; the movement is sent now or
            // queued depending on isOnline.
            executeOrQueueAction(context, "inventory_move", pendingLoanReturnPayload(user, refs.first(), llenas, vacias, "TOTAL"), isOnline)
        }
        // The count is of loans, not of references.
        status.value = "Préstamos regresados: ${prestamos.size}."
        // Reloading makes the returned loans leave the list.
        cargarPrestamosPendientes(isOnline, scope, loadingPrestamos, status, user, context, prestamosPendientes, error)
    } catch (e: Exception) {
        // A failure stops at that loan; loans already sent are not undone.
        reportReturnAllPendingLoanError(e, error)
    } finally {
        // Runs on success and failure alike.
        clearReturnAllPendingLoanProgress(regresandoTodos)
    }
}
