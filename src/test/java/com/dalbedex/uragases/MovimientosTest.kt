/*
 * Exercises the Movimientos screen as the vendedor of bodega 10: traslados, a loan with partial
 * return, deleting a group, and the same-bodega refusal. Every test first runs the sync that login
 * enqueued and waits for client 101 to reach the local tables, so the dropdowns are filled. Stock
 * is read from the stub's inventario_actual. The assertions expect full stock of presentation 1
 * and brand 1 to start at 50 in both bodegas 10 and 11. pick, linea and guardar fill and save one
 * line in the form's order.
 */
package com.dalbedex.uragases

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MovimientosTest : UragasesAppTest() {

    /** Logs in as vendedor (bodega 10), lets the pending sync run, opens Movimientos. */
    private fun abrirMovimientos() {
        login("vendedor", "vende123")
        // Login enqueues the unique work "uragases_sync_now". The test driver marks the
        // constraints of its last entry as met, so it runs on the synchronous executor.
        val sync = WorkManager.getInstance(context).getWorkInfosForUniqueWork("uragases_sync_now").get().last()
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(sync.id)
        composeRule.waitUntil(20_000) { localRows(context, "clientes").any { safeString(it, "id_cliente") == "101" } }
        openModule("Movimientos")
        waitForText("Bodega Centro")
    }

    private fun pick(field: String, option: String) {
        composeRule.onNodeWithText(field).performScrollTo().performClick()
        // The option text can already be on screen, for example as another field's value, so the
        // last matching node is clicked and taken as the open menu's entry.
        composeRule.onAllNodesWithText(option).onLast().performClick()
    }

    private fun linea(cantidad: String) {
        pick("Presentación Llenas 1", "Cilindro 40 lb")
        pick("Marca Llenas 1", "Gas Uno")
        composeRule.onNodeWithText("Cantidad Llenas 1").performScrollTo().performTextReplacement(cantidad)
    }

    private fun guardar() = composeRule.onNodeWithText("Guardar movimiento").performScrollTo().performClick()

    /**
     * first throws if no row matches, and optInt gives 0 when cantidad is absent.
     */
    private fun llenas(bodega: String) = server.rows("inventario_actual").first {
        it.optString("id_bodega") == bodega && it.optString("id_presentacion") == "1" && it.optString("id_marca") == "1" && it.optString("estado_cilindro") == "Lleno"
    }.optInt("cantidad")

    private fun trasladar10a11(cantidad: Int) {
        pick("Bodega destino", "Bodega Norte")
        linea(cantidad.toString())
        guardar()
        // Waits for destination 11 to reach 50 + cantidad, e.g. 55 after moving 5.
        composeRule.waitUntil(15_000) { llenas("11") == 50 + cantidad }
    }

    @Test
    fun trasladoMovesStockBetweenBodegas() {
        abrirMovimientos()
        trasladar10a11(5)
        // Origin 10 falls from 50 to 50 − 5 = 45.
        assertEquals(45, llenas("10"))
    }

    @Test
    fun loanToClientIsPendingAndPartialReturnLowersIt() {
        abrirMovimientos()
        pick("Tipo de movimiento", "PRESTAR")
        pick("Prestar a", "CLIENTE")
        pick("Cliente del préstamo", "Tienda La Esquina")
        linea("5")
        guardar()
        // A loan of 5 reads "pendiente 5 de 5". Returning 2 leaves 3 of 5, and bodega 10 at 50 − 5
        // + 2 = 47.
        waitForText("pendiente 5 de 5")
        composeRule.onNodeWithText("Regresar parcialmente").performScrollTo().performClick()
        linea("2")
        guardar()
        waitForText("pendiente 3 de 5")
        assertEquals(47, llenas("10"))
    }

    @Test
    fun deletingAGroupRemovesItAndRestoresStock() {
        abrirMovimientos()
        // Another quantity than the traslado test: AppWriteActionGuard's memory of a just-sent identical write outlives the test.
        trasladar10a11(4)
        // The first server movement row is taken as the traslado just saved, and its group code is
        // used to find the entry on screen.
        val grupo = server.rows("movimientos_inv").first().optString("grupo_operacion")
        waitForText("$grupo · TRASLADO")
        // The group label can appear more than once, so the first match is opened.
        composeRule.onAllNodesWithText("$grupo · TRASLADO").onFirst().performScrollTo().performClick()
        composeRule.onNodeWithText("Eliminar grupo").performScrollTo().performClick()
        composeRule.waitUntil(15_000) { server.rows("movimientos_inv").none { it.optString("grupo_operacion") == grupo } }
        // Deleting the group returns bodega 11 from 54 to its starting 50.
        assertEquals(50, llenas("11"))
    }

    @Test
    fun sameOriginAndDestinationIsRefused() {
        abrirMovimientos()
        pick("Bodega destino", "Bodega Norte")
        // Origin is set to the same Bodega Norte already chosen as destination. The refusal must
        // come before any server write.
        pick("Bodega origen", "Bodega Norte")
        linea("1")
        guardar()
        waitForText("La bodega destino debe ser diferente a la bodega origen.")
        assertTrue(server.rows("movimientos_inv").isEmpty())
    }
}
