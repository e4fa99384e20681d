/*
 * Carries the text returned by a sale save and every state of the sale form; calling it once
 * applies that outcome. A result containing "LOCALMENTE" keeps a copy of the sale, without its
 * signature, in the local ventas table keyed by id_venta. Any other result removes the queue entry
 * the edited sale was waiting in. It then drops the attended order from the pending list, reports
 * the result and resets the form to a single empty line.
 */
package com.dalbedex.uragases

import android.content.Context

import androidx.compose.runtime.MutableState

import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies a finished save: reports the result, settles the pending queue and local caches, and
 * clears the sale form back to one empty line.
 */
internal class SaveSaleResultAction(
    private val result: String,
    private val currentContext: Context,
    private val idGeneradoVenta: Int,
    private val payloadVenta: JSONObject,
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
    // operator invoke lets the caller run the action as action().
    operator fun invoke() {
        // A plain, case-sensitive substring test on the result text.
        if (result.contains("LOCALMENTE")) {
            // A queued sale is kept in the local ventas (the weekly cleanup spares pending ones).
            LocalDb.upsertRow(currentContext, "ventas", JSONObject(payloadVenta.toString()).apply { remove("firma_base64") }, listOf("id_venta"))
        } else {
            // A corrected sale the server took leaves the queue it was waiting in.
            editingSaleSyncId.value?.let { LocalDb.removeAction(currentContext, it) }
        }
        // A corrected order attendance is now a sale, so the order leaves the local pending list.
        if (idGeneradoPedido > 0) {
            // Ids are compared as text: idGeneradoPedido 57 drops rows whose id_pedido_pen is
            // "57".
            val kept = localRows(currentContext, "pedidos_pendientes").filter { it.safeString("id_pedido_pen") != idGeneradoPedido.toString() }
            // The filtered list replaces the stored one in full.
            LocalDb.saveConfig(currentContext, "pedidos_pendientes", JSONArray(kept).toString())
        }
        // For example, "Venta #120: " followed by the result text.
        status.value = "Venta #$idGeneradoVenta: $result"
        // Incrementing the revision tells whatever observes it to reread the pending sales.
        pendingSalesRevision.value++
        editingSaleSyncId.value = null
        // With the edit ids cleared, the next save is treated as a new sale.
        editingSaleId.value = null
        editingPedidoId.value = null
        error.value = ""
        // Closes the signature step and releases the orientation lock.
        guardandoFirma.value = false
        showSignature.value = false
        orientacionBloqueada.value = false
        // The chosen client and its document are cleared.
        selClienteId.value = ""
        selectedClientJson.value = ""
        docCliente.value = ""
        // Every parallel detail list is reset to the same emptyLineJson, so they stay the same
        // length as one blank line.
        detallePresIds.value = emptyLineJson
        detalleMarcaIds.value = emptyLineJson
        detalleCantidades.value = emptyLineJson
        detallePrecios.value = emptyLineJson
        detalleRecibidosPresIds.value = emptyLineJson
        detalleRecibidosMarcaIds.value = emptyLineJson
        detalleRecibidosCantidades.value = emptyLineJson
        // Null, not emptyLineJson, for the visible received lines.
        detalleRecibidosVisiblesJson.value = null
        vaciosExtraPresIds.value = emptyLineJson
        vaciosExtraMarcaIds.value = emptyLineJson
        vaciosExtraCantidades.value = emptyLineJson
        showVaciosExtra.value = false
        montoPagadoManual.value = ""
        // Payment falls back to CONTADO, with no cuotas and no due dates.
        tipoPago.value = "CONTADO"
        numeroCuotas.value = ""
        fechasCuotasStr.value = ""
    }
}
