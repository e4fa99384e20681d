/*
 * Merges a page of rows into pedidos_pendientes by id_pedido_pen, passing a limit of 5000.
 */
package com.dalbedex.uragases

import android.content.Context

import org.json.JSONObject

fun savePedidosPendientes(currentContext: Context, pageRows: List<JSONObject>) {
    LocalDb.mergeRowsCapped(currentContext, "pedidos_pendientes", pageRows, "id_pedido_pen", 5000)
}
