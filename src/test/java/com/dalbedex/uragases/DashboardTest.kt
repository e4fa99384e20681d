/*
 * Checks that the Dashboard shows the day's sale and collection totals from the server, and then
 * the same totals from the saved summary once the server is offline. A sale and a payment are
 * first posted straight through ServerApi. Each carries the actor fields of a Vendedor in bodega
 * 10, which gives the dashboard figures to add up. The offline half reopens the module after the
 * connection check, so the second visit has to read what the first visit stored.
 */
package com.dalbedex.uragases

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test

class DashboardTest : UragasesAppTest() {

    /**
     * Builds a new object on each call. Because put mutates and returns its receiver, a shared
     * object would carry the fields of the previous request.
     */
    private fun actor() = JSONObject().put("current_user_id", 2).put("current_id_rol", 2)
        .put("current_nombre_rol", "Vendedor").put("current_id_bodega", 10)

    @Test
    fun showsTheDaysSaleAndCollectionThenTheSnapshotOffline() {
        runBlocking {
            ServerApi.post("create_sale", actor().put("id_venta", "V-DASH-1").put("fecha_venta", currentDate())
                .put("id_cliente", 101).put("id_bodega", 10).put("id_usuario", 2).put("tipo_pago", "CONTADO")
                .put("total", 90000).put("monto_pagado", 90000).put("numero_cuotas", 0).put("fechas_cuotas", JSONArray())
                .put("detalle", JSONArray().put(JSONObject().put("id_presentacion", 1).put("id_marca", 1).put("cantidad", 2).put("precio", 45000)))
                .put("vacios_recibidos", JSONArray().put(JSONObject().put("id_presentacion", 1).put("id_marca", 1).put("cantidad", 2)))
                .put("firma_base64", ""))
            ServerApi.post("create_payment", actor().put("id_cartera", 500).put("id_cuota", 700).put("monto", 50000)
                .put("metodo_pago", "EFECTIVO").put("id_usuario_recibe", 2))
        }
        login("vendedor", "vende123")
        openModule("Dashboard")
        waitForText("Datos del servidor")
        // The sale is 2 × 45000 = 90000, shown in pesos as "$ 90.000".
        waitForText("Ventas del día: $ 90.000")
        // Matches the posted payment monto of 50000.
        waitForText("Cobros del día: $ 50.000")

        composeRule.onNodeWithText("Volver al menú").performClick()
        // The stub goes offline and Sin conexión must appear before the module is reopened, so the
        // totals can only come from the saved snapshot.
        server.online = false
        composeRule.onNodeWithText("Comprobar conexión").performClick()
        waitForText("Sin conexión")
        openModule("Dashboard")
        waitForText("Resumen guardado")
        waitForText("Ventas del día: $ 90.000")
        waitForText("Cobros del día: $ 50.000")
    }
}
