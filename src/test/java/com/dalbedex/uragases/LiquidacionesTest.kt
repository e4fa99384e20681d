/*
 * Saves a settlement as the vendedor with one camera support and checks it both on screen and on
 * the server. The VENTAS figure of 300000 comes from the stub's data and is awaited before the
 * photo is added. The server must then hold one liquidaciones_dia row for bodega 10 and exactly
 * one support row linked to it by id_liquidacion.
 */
package com.dalbedex.uragases

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Test

class LiquidacionesTest : UragasesAppTest() {

    @Test
    fun settlementWithCameraSupportIsSavedAndShown() {
        login("vendedor", "vende123")
        openModule("Liquidaciones")
        waitForText("VENTAS: $ 300.000")
        takePhotoWith("Foto soporte")
        waitForText("SOPORTE 1 AGREGADO (CAMARA)")
        composeRule.onNodeWithText("Guardar liquidación").performScrollTo().performClick()
        waitForText("LIQUIDACIÓN GUARDADA")
        composeRule.waitUntil(15_000) {
            // performScrollToNode throws while the saved entry is not yet in the list. runCatching
            // turns each throw into a retry until the 15 s limit.
            runCatching { composeRule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("REGISTRO: GUARDADO")) }.isSuccess
        }
        // With no expenses entered, the amount to pay in equals the 300000 of sales.
        waitForText("A ABONAR: $ 300.000")
        val liquidacion = server.rows("liquidaciones_dia").single()
        assertEquals("10", safeString(liquidacion, "id_bodega"))
        assertEquals(300000.0, parseMoneyValue(safeString(liquidacion, "total_ventas")), 0.0)
        assertEquals(1, server.rows("liquidaciones_soportes").count { safeString(it, "id_liquidacion") == safeString(liquidacion, "id_liquidacion") })
    }
}
