/*
 * Runs the success path after an order becomes a sale. It writes the result to status, sends a
 * global notification, then resets the selection and all order form fields. It returns the old
 * refresh counter and increments it, so code that watches refresh reloads. For example, refresh 3
 * returns 3 and leaves 4.
 */
package com.dalbedex.uragases

import android.content.Context

import androidx.compose.runtime.MutableState

import org.json.JSONObject

fun finalizarPedidoAtendido(
    msgVenta: String,
    currentContext: Context,
    idPedidoPen: String,
    idGeneradoVenta: Int,
    status: MutableState<String>,
    pedidoSeleccionado: MutableState<JSONObject?>,
    pedidoSeleccionadoSnapshot: MutableState<String>,
    pedidoFirmaSnapshot: MutableState<String>,
    guardandoPedido: MutableState<Boolean>,
    showPedidoFirma: MutableState<Boolean>,
    orientacionFirmaPedido: MutableState<Boolean>,
    pedidoMarcaId: MutableState<String>,
    pedidoPrecio: MutableState<String>,
    pedidoTipoPago: MutableState<String>,
    pedidoMontoPagado: MutableState<String>,
    pedidoNumeroCuotas: MutableState<String>,
    pedidoFechasCuotasStr: MutableState<String>,
    pedidoVaciosRecibidos: MutableState<String>,
    pedidoPresentacionRecibidaId: MutableState<String>,
    pedidoMarcaRecibidaId: MutableState<String>,
    refresh: MutableState<Int>
): Int {
    status.value = "Pedido atendido. $msgVenta"
    enviarNotificacionGlobal(
        currentContext,
        "Pedido atendido",
        "Pedido #$idPedidoPen convertido en venta #$idGeneradoVenta."
    )
    // Clearing the selection and both snapshots removes the finished order from the screen.
    pedidoSeleccionado.value = null
    pedidoSeleccionadoSnapshot.value = ""
    pedidoFirmaSnapshot.value = ""
    // Releases the saving flag and closes the signature dialog together with its orientation mode.
    guardandoPedido.value = false
    showPedidoFirma.value = false
    orientacionFirmaPedido.value = false
    pedidoMarcaId.value = ""
    pedidoPrecio.value = ""
    // Payment type is reset to CONTADO, not emptied like the fields around it.
    pedidoTipoPago.value = "CONTADO"
    pedidoMontoPagado.value = ""
    pedidoNumeroCuotas.value = ""
    pedidoFechasCuotasStr.value = ""
    pedidoVaciosRecibidos.value = ""
    pedidoPresentacionRecibidaId.value = ""
    pedidoMarcaRecibidaId.value = ""
    // Devuelve el valor de refresh previo al incremento
    return refresh.value.also { refresh.value = it + 1 }
}
