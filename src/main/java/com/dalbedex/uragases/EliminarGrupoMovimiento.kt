/*
 * Deletes a movement group on the server by its operation code, then hands the reply to
 * onMovimientoDeleted on the main dispatcher. It passes along all the list, filter, paging, loan
 * and catalog state it received. Any exception from building or sending the request goes to
 * showDeleteError instead, also on the main dispatcher. The function suspends, so it must run
 * inside a coroutine.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun eliminarGrupoMovimiento(
    g: JSONObject,
    user: SessionUser,
    status: MutableState<String>,
    selectedGroup: MutableState<JSONObject?>,
    isOnline: Boolean,
    scope: CoroutineScope,
    loadingPrestamos: MutableState<Boolean>,
    currentContext: Context,
    prestamosPendientes: MutableState<List<JSONObject>>,
    error: MutableState<String>,
    page: MutableState<Int>,
    loading: MutableState<Boolean>,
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
    serverPages: MutableState<Int>
) {
    try {
        val payload = JSONObject().apply {
            // The group's "grupo_operacion" value is sent under the different key
            // "codigo_operacion".
            put("codigo_operacion", g.safeString("grupo_operacion"))
            // The caller's id, role id, role name and warehouse travel with every delete request.
            put("current_user_id", user.id)
            put("current_id_rol", user.idRol)
            put("current_nombre_rol", user.nombreRol)
            put("current_id_bodega", user.idBodega)
        }
        val res = ServerApi.post("inventory_move_delete", payload)
        // The network call runs on the caller's dispatcher. Compose state is only written after
        // switching to Main.
        withContext(Dispatchers.Main) {
            onMovimientoDeleted(
                res,
                status,
                selectedGroup,
                isOnline,
                scope,
                loadingPrestamos,
                user,
                currentContext,
                prestamosPendientes,
                error,
                page,
                loading,
                bodegas,
                presentaciones,
                marcas,
                rows,
                userBodegaMovimiento,
                clientes,
                origenId,
                serverGroups,
                serverPageLoaded,
                search,
                tipoFiltro,
                bodegaFiltro,
                serverTotal,
                serverPages
            )
        }
    } catch (e: Exception) {
        // Only Exception subclasses are caught here. Other Throwables propagate to the caller
        // without reaching showDeleteError.
        withContext(Dispatchers.Main) {
            showDeleteError(e, error, selectedGroup)
        }
    }
}
