/*
 * Tests the Gastos form as the vendedor. fillExpense logs in, picks PUC account 5135 - Servicios,
 * and types a concept and a total of 25000, leaving the support to each test. One test adds a
 * camera photo and checks the saved server row field by field, then the list entry. The other
 * saves with no support and expects the refusal and an empty ug_gastos table.
 */
package com.dalbedex.uragases

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GastosTest : UragasesAppTest() {

    private fun fillExpense(concepto: String) {
        login("vendedor", "vende123")
        openModule("Gastos")
        waitForText("Cuenta PUC")
        // The account list arrives after the screen opens, so the label is awaited before the
        // dropdown is clicked.
        composeRule.onNodeWithText("Cuenta PUC").performScrollTo().performClick()
        waitForText("5135 - Servicios")
        composeRule.onNodeWithText("5135 - Servicios").performClick()
        composeRule.onNodeWithText("Concepto").performScrollTo().performTextInput(concepto)
        composeRule.onNodeWithText("Total").performScrollTo().performTextInput("25000")
    }

    @Test
    fun expenseWithCameraSupportIsSavedAndListed() {
        fillExpense("Flete de prueba")
        takePhotoWith("Tomar foto")
        // The camera result becomes a support whose name starts with foto_gasto_, and it is shown
        // before saving.
        waitForText("Soporte: foto_gasto_")
        composeRule.onNodeWithText("Guardar gasto").performScrollTo().performClick()
        waitForText("GASTO GUARDADO")
        val gasto = server.rows("ug_gastos").single()
        assertEquals("Flete de prueba", safeString(gasto, "concepto"))
        assertEquals("10", safeString(gasto, "id_bodega"))
        // The chosen account is expected to be stored as id_cuenta 1.
        assertEquals("1", safeString(gasto, "id_cuenta"))
        // The total is passed through parseMoneyValue, so a formatted amount and a plain number
        // both compare as 25000.0.
        assertEquals(25000.0, parseMoneyValue(safeString(gasto, "total")), 0.0)
        assertTrue(safeString(gasto, "soporte_nombre").startsWith("foto_gasto_"))
        assertEquals("image/jpeg", safeString(gasto, "soporte_tipo"))
        assertTrue(safeString(gasto, "soporte_url").isNotBlank())
        // Scrolls the list until the new entry's total line is composed, which lets the concept
        // check below find it.
        composeRule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Total: $ 25.000 | EFECTIVO"))
        waitForText("Flete de prueba")
    }

    @Test
    fun expenseWithoutSupportIsRefused() {
        fillExpense("Sin soporte")
        composeRule.onNodeWithText("Guardar gasto").performScrollTo().performClick()
        waitForText("ERROR: Debe tomar foto o cargar el documento/foto soporte del gasto.")
        assertTrue(server.rows("ug_gastos").isEmpty())
    }
}
