/*
 * Reacts to a deletion response by showing the server's message, clearing the selected group, then
 * reloading pending loans and the movement list. Each reload gets the caller's own state holders,
 * so its results land in the state the caller passed in.
 */
package com.dalbedex.uragases

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Takes the state holders that both reload helpers need, since it forwards them without changing
 * them.
 */
internal fun onMovimientoDeleted(
    res: JSONObject,
    status: MutableState<String>,
    selectedGroup: MutableState<JSONObject?>,
    isOnline: Boolean,
    scope: CoroutineScope,
    loadingPrestamos: MutableState<Boolean>,
    user: SessionUser,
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
    // Uses the default text when the response has no "message" key.
    status.value = res.optString("message", "Movimiento borrado.")
    selectedGroup.value = null
    // Status and error go to both reload calls, so the later writer may replace what this one
    // shows.
    cargarPrestamosPendientes(
        isOnline,
        scope,
        loadingPrestamos,
        status,
        user,
        currentContext,
        prestamosPendientes,
        error
    )
    // Reload the list using the default for the trailing parameter
    cargarMovimientos(
        scope,
        page,
        loading,
        error,
        status,
        isOnline,
        user,
        currentContext,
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
