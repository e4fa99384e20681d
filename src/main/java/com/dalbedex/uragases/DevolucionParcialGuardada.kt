/*
 * After a partial loan return is saved, shows the given cached loan list, sets a status message
 * and resets the movement form to the return-of-loans type. It then reloads pending loans only
 * when the save was not queued locally, and always reloads the movement list from page 1. All
 * state goes through the MutableState holders the caller passes in, so each write here reaches
 * whatever reads those holders.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun devolucionParcialGuardada(
    cached: List<JSONObject>,
    msg: String,
    queuedLocally: Boolean,
    prestamosPendientes: MutableState<List<JSONObject>>,
    status: MutableState<String>,
    tiposMovimientoPermitidos: List<String>,
    user: SessionUser,
    userBodegaMovimiento: Int,
    editingCodigo: MutableState<String>,
    tipo: MutableState<String>,
    tipoCambioPresentacion: MutableState<String>,
    origenId: MutableState<String>,
    destinoId: MutableState<String>,
    prestamoDestinoTipo: MutableState<String>,
    prestamoClienteId: MutableState<String>,
    prestamoGrupoSeleccionadoKey: MutableState<String>,
    llenas: MutableState<List<InventoryMoveLine>>,
    vacias: MutableState<List<InventoryMoveLine>>,
    selectedGroup: MutableState<JSONObject?>,
    page: MutableState<Int>,
    isOnline: Boolean,
    scope: CoroutineScope,
    loadingPrestamos: MutableState<Boolean>,
    currentContext: Context?,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    bodegas: MutableState<List<JSONObject>>,
    presentaciones: MutableState<List<JSONObject>>,
    marcas: MutableState<List<JSONObject>>,
    rows: MutableState<List<JSONObject>>,
    clientes: MutableState<List<JSONObject>>,
    serverGroups: MutableState<List<JSONObject>>,
    serverPageLoaded: MutableState<Boolean>,
    search: MutableState<String>,
    tipoFiltro: MutableState<String>,
    bodegaFiltro: MutableState<String>,
    serverTotal: MutableState<Int>,
    serverPages: MutableState<Int>,
) {
    // The cached list appears at once; the reload below, when it runs, may replace it.
    prestamosPendientes.value = cached
    // A blank msg, such as "" or "  ", falls back to the default text.
    status.value = msg.ifBlank { "Devolución parcial registrada." }
    resetMovimientoForm(tiposMovimientoPermitidos, user, userBodegaMovimiento, editingCodigo, tipo, tipoCambioPresentacion, origenId, destinoId, prestamoDestinoTipo, prestamoClienteId, prestamoGrupoSeleccionadoKey, llenas, vacias, selectedGroup)
    // Set after resetMovimientoForm, which also receives tipo, so this type overwrites whatever
    // the reset put there.
    tipo.value = "REGRESAR PRESTADOS"
    page.value = 1
    if (!queuedLocally) cargarPrestamosPendientes(isOnline, scope, loadingPrestamos, status, user, currentContext, prestamosPendientes, error)
    // Passes 1 as a final argument, which the saved-movement path does not.
    cargarMovimientos(scope, page, loading, error, status, isOnline, user, currentContext, bodegas, presentaciones, marcas, rows, userBodegaMovimiento, clientes, origenId, serverGroups, serverPageLoaded, search, tipoFiltro, bodegaFiltro, serverTotal, serverPages, 1)
}
