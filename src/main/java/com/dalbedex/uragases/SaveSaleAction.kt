/*
 * Saves a sale under the action name "create_sale" through executeOrQueueAction, which also
 * receives the online flag. It then hands the result, together with the form's Compose state, to
 * SaveSaleResultAction on the main thread. The class owns no state of its own: every MutableState
 * passed in is shared with the screen and is only forwarded here. Any Exception thrown by the send
 * or by the result handling goes to SaveSaleFatalErrorAction, which closes the signature flow and
 * reports the error. Callers must run invoke from a coroutine, since it suspends.
 */
package com.dalbedex.uragases

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Holds the sale payload, the generated sale and order ids, and references to every piece of form
 * state that the result handler may read or reset.
 */
internal class SaveSaleAction(
    private val currentContext: Context,
    private val payloadVenta: JSONObject,
    private val isOnline: Boolean,
    private val idGeneradoVenta: Int,
    private val idGeneradoPedido: Int,
    private val emptyLineJson: String,
    private val status: MutableState<String>,
    private val pendingSalesRevision: MutableState<Int>,
    private val editingSaleSyncId: MutableState<String?>,
    private val editingSaleId: MutableState<String?>,
    private val editingPedidoId: MutableState<String?>,
    private val error: MutableState<String>,
    private val guardandoFirma: MutableState<Boolean>,
    private val showSignature: MutableState<Boolean>,
    private val orientacionBloqueada: MutableState<Boolean>,
    private val selClienteId: MutableState<String>,
    private val selectedClientJson: MutableState<String>,
    private val docCliente: MutableState<String>,
    private val detallePresIds: MutableState<String>,
    private val detalleMarcaIds: MutableState<String>,
    private val detalleCantidades: MutableState<String>,
    private val detallePrecios: MutableState<String>,
    private val detalleRecibidosPresIds: MutableState<String>,
    private val detalleRecibidosMarcaIds: MutableState<String>,
    private val detalleRecibidosCantidades: MutableState<String>,
    private val detalleRecibidosVisiblesJson: MutableState<String?>,
    private val vaciosExtraPresIds: MutableState<String>,
    private val vaciosExtraMarcaIds: MutableState<String>,
    private val vaciosExtraCantidades: MutableState<String>,
    private val showVaciosExtra: MutableState<Boolean>,
    private val montoPagadoManual: MutableState<String>,
    private val tipoPago: MutableState<String>,
    private val numeroCuotas: MutableState<String>,
    private val fechasCuotasStr: MutableState<String>,
) {
    // Sends or queues the sale, then applies the outcome on the main thread.
    suspend operator fun invoke() {
        // The try also covers SaveSaleResultAction, so an exception raised while applying the
        // result also ends in the fatal-error path.
        try {
            // The payload and online flag are passed through unchanged, and the returned result is
            // forwarded as-is to SaveSaleResultAction.
            val result = executeOrQueueAction(currentContext, "create_sale", payloadVenta, isOnline)
            withContext(Dispatchers.Main) {
                // Named arguments keep the long run of same-typed MutableState parameters from
                // being swapped by position.
                SaveSaleResultAction(
                    result = result,
                    currentContext = currentContext,
                    idGeneradoVenta = idGeneradoVenta,
                    payloadVenta = payloadVenta,
                    idGeneradoPedido = idGeneradoPedido,
                    emptyLineJson = emptyLineJson,
                    status = status,
                    pendingSalesRevision = pendingSalesRevision,
                    editingSaleSyncId = editingSaleSyncId,
                    editingSaleId = editingSaleId,
                    editingPedidoId = editingPedidoId,
                    error = error,
                    guardandoFirma = guardandoFirma,
                    showSignature = showSignature,
                    orientacionBloqueada = orientacionBloqueada,
                    selClienteId = selClienteId,
                    selectedClientJson = selectedClientJson,
                    docCliente = docCliente,
                    detallePresIds = detallePresIds,
                    detalleMarcaIds = detalleMarcaIds,
                    detalleCantidades = detalleCantidades,
                    detallePrecios = detallePrecios,
                    detalleRecibidosPresIds = detalleRecibidosPresIds,
                    detalleRecibidosMarcaIds = detalleRecibidosMarcaIds,
                    detalleRecibidosCantidades = detalleRecibidosCantidades,
                    detalleRecibidosVisiblesJson = detalleRecibidosVisiblesJson,
                    vaciosExtraPresIds = vaciosExtraPresIds,
                    vaciosExtraMarcaIds = vaciosExtraMarcaIds,
                    vaciosExtraCantidades = vaciosExtraCantidades,
                    showVaciosExtra = showVaciosExtra,
                    montoPagadoManual = montoPagadoManual,
                    tipoPago = tipoPago,
                    numeroCuotas = numeroCuotas,
                    fechasCuotasStr = fechasCuotasStr
                )()
            }
        } catch (e: Exception) {
            // Error handling also runs on Main, because it writes Compose state that the UI
            // observes.
            withContext(Dispatchers.Main) {
                // Only the signature flags and the error are passed, so the rest of the form is
                // left as it is.
                SaveSaleFatalErrorAction(e, guardandoFirma, showSignature, orientacionBloqueada, error)()
            }
        }
    }
}
