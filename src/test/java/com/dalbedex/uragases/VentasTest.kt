package com.dalbedex.uragases

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class VentasTest : UragasesAppTest() {

    private fun click(text: String) = composeRule.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, value: String) = composeRule.onNodeWithText(label).performScrollTo().performTextReplacement(value)
    private fun pick(label: String, option: String) {
        click(label)
        composeRule.onNodeWithText(option, substring = true).performClick()
    }
    private fun serverRows(table: String): List<JSONObject> = synchronized(server) { server.rows(table).toList() }

    private fun openVentas() {
        login("vendedor", "vende123")
        openModule("Ventas")
        waitForText("Listas actualizadas")
    }

    /** A line of 2 × Cilindro 40 lb Gas Uno; the price comes from precios_zona. */
    private fun sellTwoCylinders(tipo: String) {
        pick("Presentación 1", "Cilindro 40 lb")
        pick("Marca 1", "Gas Uno")
        type("Cantidad 1", "2")
        click(tipo)
        if (tipo == "CRÉDITO") type("Número de cuotas", "2")
        click("Firmar y guardar")
        click("Aceptar firma")
    }

    @Test
    fun cashAndCreditSalesReachTheServerWithTheirLines() {
        openVentas()
        val before = serverRows("ventas").size
        pick("Cliente", "Tienda La Esquina")
        sellTwoCylinders("CONTADO")
        composeRule.waitUntil(15_000) { serverRows("ventas").size == before + 1 }
        pick("Cliente", "Tienda La Esquina")
        sellTwoCylinders("CRÉDITO")
        composeRule.waitUntil(15_000) { serverRows("ventas").size == before + 2 }

        val (contado, credito) = serverRows("ventas").takeLast(2)
        assertEquals("CONTADO", contado.getString("tipo_pago"))
        assertEquals(90000.0, contado.getDouble("monto_pagado"), 0.1)
        assertEquals("CREDITO", credito.getString("tipo_pago"))
        listOf(contado, credito).forEach { venta ->
            val lineas = serverRows("ventas_detalle").filter { it.optString("id_venta") == venta.optString("id_venta") }
            assertEquals(2, lineas.single().getInt("cantidad"))
            assertEquals(45000.0, lineas.single().getDouble("precio"), 0.1)
        }
        val cartera = serverRows("cartera").single { it.optString("id_venta") == credito.optString("id_venta") }
        assertEquals(90000.0, cartera.getDouble("saldo_restante"), 0.1)
        assertEquals(2, serverRows("cartera_cuotas").count { it.optString("id_cartera") == cartera.optString("id_cartera") })
    }

    @Test
    fun offlineSaleWithNewClientIsFlushedClientFirst() {
        openVentas()
        server.online = false
        click("Nuevo cliente")
        type("Nombre", "Ana Pérez")
        type("Identificación", "555666")
        click("Guardar cliente")
        waitForText("Cliente asegurado.")
        sellTwoCylinders("CONTADO")
        waitForText("LOCALMENTE")
        waitForText("Ventas pendientes (1)")

        server.online = true
        click("Sincronizar")
        waitForText("Pendientes sincronizados.")
        val cliente = serverRows("clientes").single { it.optString("identificacion") == "555666" }
        val venta = serverRows("ventas").single { it.optString("id_cliente") == cliente.optString("id_cliente") }
        assertEquals(90000.0, venta.getDouble("total"), 0.1)
        waitForText("Ventas pendientes (0)")
    }

    @Test
    fun saleWithoutClientOrLinesShowsTheMessage() {
        openVentas()
        click("Firmar y guardar")
        waitForText("La venta no tiene cliente asignado.")
        pick("Cliente", "Tienda La Esquina")
        click("Firmar y guardar")
        waitForText("La venta no tiene productos")
    }
}
