/*
 * After a movement is created or edited, sets a status message, resets the movement form, clears
 * the list filters and page, and reloads the movement list. Pending loans are reloaded as well,
 * but only for a lending movement whose save was not queued locally. The status text is chosen
 * before the reset, so it still sees whether a movement was being edited.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun movimientoGuardado(
    msg: String,
    tipoPrestar: Boolean,
    queuedLocally: Boolean,
    editingCodigo: MutableState<String>,
    status: MutableState<String>,
    tiposMovimientoPermitidos: List<String>,
    user: SessionUser,
    userBodegaMovimiento: Int,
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
    search: MutableState<String>,
    tipoFiltro: MutableState<String>,
    bodegaFiltro: MutableState<String>,
    page: MutableState<Int>,
    isOnline: Boolean,
    scope: CoroutineScope,
    loadingPrestamos: MutableState<Boolean>,
    currentContext: Context?,
    prestamosPendientes: MutableState<List<JSONObject>>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    bodegas: MutableState<List<JSONObject>>,
    presentaciones: MutableState<List<JSONObject>>,
    marcas: MutableState<List<JSONObject>>,
    rows: MutableState<List<JSONObject>>,
    clientes: MutableState<List<JSONObject>>,
    serverGroups: MutableState<List<JSONObject>>,
    serverPageLoaded: MutableState<Boolean>,
    serverTotal: MutableState<Int>,
    serverPages: MutableState<Int>,
) {
    // Read before resetMovimientoForm, which receives editingCodigo. When msg is blank, a
    // non-blank editingCodigo gives "Movimiento actualizado." and a blank one gives "Movimiento
    // registrado.".
    status.value = msg.ifBlank { if (editingCodigo.value.isBlank()) "Movimiento registrado." else "Movimiento actualizado." }
    resetMovimientoForm(tiposMovimientoPermitidos, user, userBodegaMovimiento, editingCodigo, tipo, tipoCambioPresentacion, origenId, destinoId, prestamoDestinoTipo, prestamoClienteId, prestamoGrupoSeleccionadoKey, llenas, vacias, selectedGroup)
    // Filters and page are cleared before cargarMovimientos, which receives them, so the reload starts
    // unfiltered from page 1.
    search.value = ""
    tipoFiltro.value = ""
    bodegaFiltro.value = ""
    page.value = 1
    // The loan list is refetched only when tipoPrestar is true and queuedLocally is false. A
    // locally queued save, or any non-lending movement, leaves the list as it is.
    if (tipoPrestar && !queuedLocally) cargarPrestamosPendientes(isOnline, scope, loadingPrestamos, status, user, currentContext, prestamosPendientes, error)
    // Unlike the partial-return path, no final page argument is passed here.
    cargarMovimientos(scope, page, loading, error, status, isOnline, user, currentContext, bodegas, presentaciones, marcas, rows, userBodegaMovimiento, clientes, origenId, serverGroups, serverPageLoaded, search, tipoFiltro, bodegaFiltro, serverTotal, serverPages)
}
