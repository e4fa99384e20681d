/*
 * Handles a failure while attending an order: it clears the saving flag, closes the signature
 * dialog and sets the error text. The form fields keep their values.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

fun manejarErrorPedidoAtendido(
    e: Exception,
    guardandoPedido: MutableState<Boolean>,
    showPedidoFirma: MutableState<Boolean>,
    orientacionFirmaPedido: MutableState<Boolean>,
    error: MutableState<String>
) {
    guardandoPedido.value = false
    showPedidoFirma.value = false
    orientacionFirmaPedido.value = false
    // When the message is null, the exception's simple class name is used instead.
    error.value = "Error atendiendo pedido: ${e.message ?: e.javaClass.simpleName}"
}
