/*
 * Tests the Cartera module end to end against the stub server. Each test logs in, opens the
 * credit's cuotas, acts through the UI, polls the server's rows until the expected balances
 * appear, and then checks the screen.
 */
package com.dalbedex.uragases

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.percentOffset
import org.json.JSONObject
import org.junit.Test

/** Cartera directa on the seed's credit 500 (cliente 101, cuotas 700 and 701 of 150.000). */
class CarteraTest : UragasesAppTest() {
    /**
     * Returns the first stub-server row whose integer key equals id; it throws when no row
     * matches.
     */
    private fun fila(table: String, key: String, id: Int): JSONObject = server.rows(table).first { it.optInt(key) == id }

    /**
     * Scrolls before clicking because the target may lie outside the visible part of a scrolling
     * screen.
     */
    private fun click(text: String) = composeRule.onNodeWithText(text).performScrollTo().performClick()

    private fun abrirCredito() {
        login("vendedor", "vende123")
        openModule("Cartera")
        waitForText("Crédito #500")
        click("VER CUOTAS")
        waitForText("Editar fecha cuota 1")
    }

    @Test
    fun unAbonoBajaElSaldoDelCreditoYDeLaCuota() {
        abrirCredito()
        // The cuota's card is picked by its title row (its middle holds the date field).
        composeRule.onNodeWithText("Cuota 1").performScrollTo().performTouchInput { click(percentOffset(0.5f, 0.03f)) }
        waitForText("Abono aplicado primero a esta cuota")
        composeRule.onNodeWithText("Valor del abono").performScrollTo().performTextInput("50000")
        click("REGISTRAR ABONO")
        composeRule.waitUntil(15_000) {
            // A 50.000 abono takes the credit from 300.000 to 250.000 and cuota 700 from 150.000
            // to 100.000.
            fila("cartera", "id_cartera", 500).optDouble("saldo_restante") == 250000.0 && fila("cartera_cuotas", "id_cuota", 700).optDouble("saldo_cuota") == 100000.0
        }
        waitForText("Saldo crédito: $ 250.000")
        click("VER CUOTAS")
        waitForText("Saldo cuota: $ 100.000")
    }

    @Test
    fun unPagoFirmadoSaldaLaCuota() {
        abrirCredito()
        // Index 1 is the second cuota's button, cuota 701. Paying it in full leaves that cuota at
        // 0 and the credit at 300.000 − 150.000 = 150.000.
        composeRule.onAllNodesWithText("REGISTRAR PAGO FIRMADO")[1].performScrollTo().performClick()
        composeRule.waitUntil(15_000) {
            fila("cartera_cuotas", "id_cuota", 701).optDouble("saldo_cuota") == 0.0 && fila("cartera", "id_cartera", 500).optDouble("saldo_restante") == 150000.0
        }
        waitForText("Pago de cuota registrado.")
    }

    @Test
    fun cambiaLaFechaDeUnaCuota() {
        abrirCredito()
        composeRule.onNodeWithText("Editar fecha cuota 1").performScrollTo().performTextReplacement("2030-01-15")
        click("GUARDAR FECHA CUOTA 1")
        // The stored date is matched as a prefix, so a longer stored value still counts.
        composeRule.waitUntil(15_000) { fila("cartera_cuotas", "id_cuota", 700).optString("fecha_vencimiento").startsWith("2030-01-15") }
        click("VER CUOTAS")
        waitForText("Vence: 2030-01-15")
    }

    @Test
    fun unAjusteAFavorSeEditaSeRechazaEnCeroYSeElimina() {
        abrirCredito()
        composeRule.onNodeWithText("Valor del abono").performScrollTo().performTextInput("20000")
        click("Método de pago")
        composeRule.onNodeWithText("AJUSTES A FAVOR").performClick()
        click("REGISTRAR ABONO")
        waitForText("AJUSTES A FAVOR: $ 20.000")
        click("Editar")
        composeRule.onNodeWithText("Nuevo valor del ajuste").performScrollTo().performTextReplacement("0")
        click("GUARDAR AJUSTE")
        // A value of zero is refused with this message and the ajuste keeps 20.000.
        waitForText("No se pudo editar AJUSTES A FAVOR: Ingrese un valor mayor a cero.")
        composeRule.onNodeWithText("Nuevo valor del ajuste").performScrollTo().performTextReplacement("30000")
        click("GUARDAR AJUSTE")
        // Exactly one abono row must exist, now holding the edited 30.000.
        composeRule.waitUntil(15_000) { server.rows("abonos").singleOrNull()?.optDouble("monto") == 30000.0 }
        waitForText("AJUSTES A FAVOR: $ 30.000")
        click("Borrar")
        click("CONFIRMAR ELIMINACIÓN")
        // The server's rows are read without its lock, so the balance is awaited with the deletion.
        composeRule.waitUntil(15_000) { server.rows("abonos").isEmpty() && fila("cartera", "id_cartera", 500).optDouble("saldo_restante") == 300000.0 }
    }
}
