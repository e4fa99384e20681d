/*
 * Saves one inventory movement from the movements screen by checking the form state, building a
 * JSON payload and passing it to executeOrQueueAction under the action name "inventory_move".
 * There are two paths. A partial return of a selected pending loan group gets its payload from
 * pendingLoanReturnPayload, reloads the cached loans and then calls devolucionParcialGuardada.
 * Every other movement type is checked and built here and then handed to movimientoGuardado. The
 * result handlers and movimientoError run on the Main dispatcher because they write the shared
 * MutableState fields, and a finally block always calls resetOperationInProgress.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Plain flags, totals and lists such as tipoTraslado, totalLlenas and destinos are fixed when the
 * action is built. The MutableState fields such as tipo, origenId and llenas are read through
 * .value only when execute runs, and the result handlers receive the same references so they can
 * write back into them.
 */
class MovimientosSaveAction(
    private val tipoRegresarPrestados: Boolean,
    private val selectedPendingLoanGroup: JSONObject?,
    private val currentContext: Context,
    private val isOnline: Boolean,
    private val user: SessionUser,
    private val tipoDevolucion: Boolean,
    private val prestamoACliente: Boolean,
    private val destinos: List<JSONObject>,
    private val tipoTraslado: Boolean,
    private val totalLlenas: Int,
    private val totalVacias: Int,
    private val tipoCambio: Boolean,
    private val tipoPrestar: Boolean,
    private val tipoSurtido: Boolean,
    private val llenas: MutableState<List<InventoryMoveLine>>,
    private val vacias: MutableState<List<InventoryMoveLine>>,
    private val prestamosPendientes: MutableState<List<JSONObject>>,
    private val status: MutableState<String>,
    private val tiposMovimientoPermitidos: List<String>,
    private val userBodegaMovimiento: Int,
    private val editingCodigo: MutableState<String>,
    private val tipo: MutableState<String>,
    private val tipoCambioPresentacion: MutableState<String>,
    private val origenId: MutableState<String>,
    private val destinoId: MutableState<String>,
    private val prestamoDestinoTipo: MutableState<String>,
    private val prestamoClienteId: MutableState<String>,
    private val prestamoGrupoSeleccionadoKey: MutableState<String>,
    private val selectedGroup: MutableState<JSONObject?>,
    private val page: MutableState<Int>,
    private val scope: CoroutineScope,
    private val loadingPrestamos: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val bodegas: MutableState<List<JSONObject>>,
    private val presentaciones: MutableState<List<JSONObject>>,
    private val marcas: MutableState<List<JSONObject>>,
    private val rows: MutableState<List<JSONObject>>,
    private val clientes: MutableState<List<JSONObject>>,
    private val serverGroups: MutableState<List<JSONObject>>,
    private val serverPageLoaded: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val tipoFiltro: MutableState<String>,
    private val bodegaFiltro: MutableState<String>,
    private val serverTotal: MutableState<Int>,
    private val serverPages: MutableState<Int>,
    private val cambioEstadoSalida: String,
    private val cambioEstadoEntrada: String,
    private val operationInProgress: MutableState<Boolean>
) {
    // Any Exception from the checks, from the payload helpers or from executeOrQueueAction is
    // caught and passed to movimientoError on Main. The function therefore ends normally on a
    // failed save, and the message shown is the one thrown.
    internal suspend fun execute() {
        // The outer finally runs after the success path and after the catch block, including when
        // movimientoError itself throws.
        try {
            try {
                // Both branches of this if are returned as the function's Unit result, which is
                // why the else branch ends with an explicit Unit.
                return if (tipoRegresarPrestados) {
                    // A null group aborts before anything is sent; the message reaches the user
                    // through movimientoError.
                    val grupoSeleccionado = selectedPendingLoanGroup ?: throw Exception("Seleccione primero el préstamo que va a regresar parcialmente.")
                    // The payload combines the chosen loan group with the current llenas and
                    // vacias lines, and "PARCIAL_MANUAL" is passed as the kind of return.
                    val payload = pendingLoanReturnPayload(
                        user,
                        grupoSeleccionado,
                        llenas.value,
                        vacias.value,
                        "PARCIAL_MANUAL"
                    )
                    val msg = executeOrQueueAction(currentContext, "inventory_move", payload, isOnline)
                    // The response mentions LOCALMENTE when the action was only queued on the device
                    val localOffline = msg.contains("LOCALMENTE", true)
                    // Reloads the cached pending loans on the IO dispatcher, after the action is
                    // sent or queued, so the handler gets the list as it stands after this action.
                    val prestamosActualizados = withContext(Dispatchers.IO) {
                        loadCachedPrestamos(currentContext, user)
                    }
                    // The handler gets the freshly loaded loans plus every state holder it may
                    // reset or reload, so it must run on Main.
                    withContext(Dispatchers.Main) {
                        devolucionParcialGuardada(
                            cached = prestamosActualizados,
                            msg = msg,
                            queuedLocally = localOffline,
                            prestamosPendientes = prestamosPendientes,
                            status = status,
                            tiposMovimientoPermitidos = tiposMovimientoPermitidos,
                            user = user,
                            userBodegaMovimiento = userBodegaMovimiento,
                            editingCodigo = editingCodigo,
                            tipo = tipo,
                            tipoCambioPresentacion = tipoCambioPresentacion,
                            origenId = origenId,
                            destinoId = destinoId,
                            prestamoDestinoTipo = prestamoDestinoTipo,
                            prestamoClienteId = prestamoClienteId,
                            prestamoGrupoSeleccionadoKey = prestamoGrupoSeleccionadoKey,
                            llenas = llenas,
                            vacias = vacias,
                            selectedGroup = selectedGroup,
                            page = page,
                            isOnline = isOnline,
                            scope = scope,
                            loadingPrestamos = loadingPrestamos,
                            currentContext = currentContext,
                            error = error,
                            loading = loading,
                            bodegas = bodegas,
                            presentaciones = presentaciones,
                            marcas = marcas,
                            rows = rows,
                            clientes = clientes,
                            serverGroups = serverGroups,
                            serverPageLoaded = serverPageLoaded,
                            search = search,
                            tipoFiltro = tipoFiltro,
                            bodegaFiltro = bodegaFiltro,
                            serverTotal = serverTotal,
                            serverPages = serverPages
                        )
                    }
                } else {
                    // The role check uses the type currently selected in tipo, not the constructor
                    // flags, so the two can disagree only if the caller built them from different
                    // states.
                    if (!tipoMovimientoPermitidoParaUsuario(currentContext, user, tipo.value)) throw Exception("Este tipo de movimiento no está permitido para su rol.")
                    // Blank or non-numeric ids become 0, which the checks below reject; for
                    // example, origenId "" gives 0 and throws "No se pudo identificar la bodega
                    // origen.".
                    val origen = origenId.value.toIntOrNull() ?: 0
                    val destinoRaw = destinoId.value.toIntOrNull() ?: 0
                    // Returns go to the user's own warehouse when one is set. For example, with
                    // idBodega 4 and destinoId "9", destinoFinal is 4; with idBodega 0 it stays 9.
                    val destinoFinal = if (tipoDevolucion && user.idBodega > 0) user.idBodega else destinoRaw

                    if (origen <= 0) throw Exception("No se pudo identificar la bodega origen.")
                    // Loans to a client need no destination warehouse. In this branch
                    // tipoRegresarPrestados is false, so that term does not change the result.
                    if (!prestamoACliente && !tipoRegresarPrestados && destinoFinal <= 0) throw Exception("Seleccione la bodega destino o relacionada.")
                    // Returns may have the same origin and destination, for example origin 4
                    // returning to the user's warehouse 4.
                    if (!prestamoACliente && !tipoRegresarPrestados && !tipoDevolucion && origen == destinoFinal) throw Exception("La bodega destino debe ser diferente a la bodega origen.")

                    // The destination must match one entry of destinos by its "id_bodega" value
                    // parsed as an Int. An entry whose id does not parse never matches.
                    if (!prestamoACliente && !tipoRegresarPrestados && !tipoDevolucion) {
                        val allowed = destinos.any { it.safeString("id_bodega").toIntOrNull() == destinoFinal }
                        if (!allowed) throw Exception("La bodega destino no está permitida para este usuario.")
                    }

                    // The blank check means an id made only of spaces is rejected too.
                    if (prestamoACliente && prestamoClienteId.value.isBlank()) throw Exception("Seleccione el cliente relacionado con el préstamo.")
                    // The flags are tested in order and the first true one decides the rules. A
                    // transfer needs at least one unit, and each list is checked only when its
                    // total is positive; for example, totalLlenas 3 and totalVacias 0 checks only
                    // llenas.
                    if (tipoTraslado) {
                        if (totalLlenas + totalVacias <= 0) throw Exception("Agregue llenas o vacías para trasladar.")
                        if (totalLlenas > 0) validateInventoryMoveLines(llenas.value, "las llenas a trasladar")
                        if (totalVacias > 0) validateInventoryMoveLines(vacias.value, "las vacías a trasladar")
                    } else if (tipoCambio) {
                        // A change always checks both lists, what leaves and what takes its place,
                        // whatever the totals are.
                        validateInventoryMoveLines(llenas.value, "lo que se cambia")
                        validateInventoryMoveLines(vacias.value, "cómo queda el cambio")
                    } else if (tipoPrestar || tipoRegresarPrestados || tipoSurtido) {
                        // Loans, returns and restocking share the transfer rule: one of the two
                        // totals must be positive.
                        if (totalLlenas + totalVacias <= 0) throw Exception("Agregue llenas, vacías o ambas según aplique.")
                        if (totalLlenas > 0) validateInventoryMoveLines(llenas.value, "las llenas del movimiento")
                        if (totalVacias > 0) validateInventoryMoveLines(vacias.value, "las vacías del movimiento")
                    } else {
                        // Any other type always checks llenas, while vacias is checked only when
                        // totalVacias is positive.
                        validateInventoryMoveLines(llenas.value, "las llenas o cilindros del movimiento")
                        if (totalVacias > 0) validateInventoryMoveLines(vacias.value, "las vacías del movimiento")
                    }

                    val payload = JSONObject()
                    // Only a change uses the states chosen by the caller. All other types mark
                    // outgoing lines "Lleno" and incoming lines "Vacio".
                    val selectedEstadoSalida = if (tipoCambio) cambioEstadoSalida else "Lleno"
                    val selectedEstadoEntrada = if (tipoCambio) cambioEstadoEntrada else "Vacio"
                    payload.put("tipo_movimiento", tipo.value)
                    payload.put("id_usuario", user.id)
                    payload.put("id_bodega_origen", origen)
                    payload.put("id_bodega_destino", destinoFinal)
                    payload.put("prestamo_destino_tipo", prestamoDestinoTipo.value)
                    payload.put("id_cliente_pv", prestamoClienteId.value)
                    // For a loan, the lent-to warehouse is sent as 0 when the destination type is
                    // CLIENTE, compared without case. Otherwise it is destinoFinal.
                    if (tipoPrestar) {
                        payload.put("prestamo_id_bodega_origen", origen)
                        payload.put("prestamo_id_bodega_prestada", if (prestamoDestinoTipo.value.equals("CLIENTE", true)) 0 else destinoFinal)
                    }
                    // A non-blank editing code adds "codigo_operacion_edit", so the request refers
                    // to an existing operation.
                    if (editingCodigo.value.isNotBlank()) payload.put("codigo_operacion_edit", editingCodigo.value)
                    // The same llenas lines are serialized into "llenas", "lineas" and
                    // "cambio_salen", and the vacias lines into "vacias" and "cambio_entran". Each
                    // key therefore carries the same data under the state chosen above.
                    payload.put("llenas", inventoryMoveLinesToJSONArray(llenas.value, selectedEstadoSalida))
                    payload.put("vacias", inventoryMoveLinesToJSONArray(vacias.value, selectedEstadoEntrada))
                    payload.put("lineas", inventoryMoveLinesToJSONArray(llenas.value, selectedEstadoSalida))
                    payload.put("cambio_tipo", tipoCambioPresentacion.value)
                    payload.put("cambio_estado_salida", selectedEstadoSalida)
                    payload.put("cambio_estado_entrada", selectedEstadoEntrada)
                    payload.put("cambio_salen", inventoryMoveLinesToJSONArray(llenas.value, selectedEstadoSalida))
                    payload.put("cambio_entran", inventoryMoveLinesToJSONArray(vacias.value, selectedEstadoEntrada))
                    // The session's id, role and warehouse are always sent. Login and email are
                    // added only when they are not blank.
                    payload.put("current_user_id", user.id)
                    payload.put("current_id_rol", user.idRol)
                    payload.put("current_nombre_rol", user.nombreRol)
                    payload.put("current_id_bodega", user.idBodega)
                    if (user.username.isNotBlank()) payload.put("current_user_login", user.username)
                    if (user.email.isNotBlank()) payload.put("current_user_email", user.email)

                    // isOnline is passed through so the helper can choose between sending and
                    // queuing; the returned message is read below.
                    val msg = executeOrQueueAction(currentContext, "inventory_move", payload, isOnline)
                    // As in the loan-return path, "LOCALMENTE" in the message, matched without
                    // case, marks a save that was only queued on the device.
                    val localOffline = msg.contains("LOCALMENTE", true)
                    // The handler receives tipoPrestar and the filter and paging states, so it can
                    // reset the form and reload lists on Main.
                    withContext(Dispatchers.Main) {
                        movimientoGuardado(
                            msg = msg,
                            tipoPrestar = tipoPrestar,
                            queuedLocally = localOffline,
                            editingCodigo = editingCodigo,
                            status = status,
                            tiposMovimientoPermitidos = tiposMovimientoPermitidos,
                            user = user,
                            userBodegaMovimiento = userBodegaMovimiento,
                            tipo = tipo,
                            tipoCambioPresentacion = tipoCambioPresentacion,
                            origenId = origenId,
                            destinoId = destinoId,
                            prestamoDestinoTipo = prestamoDestinoTipo,
                            prestamoClienteId = prestamoClienteId,
                            prestamoGrupoSeleccionadoKey = prestamoGrupoSeleccionadoKey,
                            llenas = llenas,
                            vacias = vacias,
                            selectedGroup = selectedGroup,
                            search = search,
                            tipoFiltro = tipoFiltro,
                            bodegaFiltro = bodegaFiltro,
                            page = page,
                            isOnline = isOnline,
                            scope = scope,
                            loadingPrestamos = loadingPrestamos,
                            currentContext = currentContext,
                            prestamosPendientes = prestamosPendientes,
                            error = error,
                            loading = loading,
                            bodegas = bodegas,
                            presentaciones = presentaciones,
                            marcas = marcas,
                            rows = rows,
                            clientes = clientes,
                            serverGroups = serverGroups,
                            serverPageLoaded = serverPageLoaded,
                            serverTotal = serverTotal,
                            serverPages = serverPages
                        )
                    }
                    // Makes the else branch evaluate to Unit, matching the loan-return branch for
                    // the return at the top.
                    Unit
                }
            } catch (e: Exception) {
                // The return ends execute after the error is shown, and the outer finally still
                // runs afterwards.
                return withContext(Dispatchers.Main) {
                    movimientoError(e, error)
                }
            }
        } finally {
            // The reset runs on Main because operationInProgress is UI state, and it happens after
            // both success and failure.
            withContext(Dispatchers.Main) {
                resetOperationInProgress(operationInProgress)
            }
        }
    }
}
