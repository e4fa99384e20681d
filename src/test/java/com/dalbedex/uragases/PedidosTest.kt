/*
 * Attends pending order 300 as the vendedor by signing it, and checks the outcome on the stub
 * server, in the UI and in the posted notifications. openOrder300 logs in and opens the order.
 * signAndAttend presses Firmar y atender and then Aceptar firma. One test expects the order to
 * become a sale and leave pedidos_pendientes. The other empties that table after the form opens
 * and expects the server's error with the form kept.
 */
package com.dalbedex.uragases

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PedidosTest : UragasesAppTest() {

    private fun click(text: String, substring: Boolean = false) =
        composeRule.onNodeWithText(text, substring = substring).performScrollTo().performClick()

    private fun openOrder300() {
        login("vendedor", "vende123")
        openModule("Pedidos")
        waitForText("Pedido #300")
        click("Pedido #300", substring = true)
    }

    private fun signAndAttend() {
        click("Firmar y atender")
        click("Aceptar firma")
    }

    @Test
    fun attendedOrderBecomesASaleAndLeavesTheList() {
        openOrder300()
        signAndAttend()
        waitForText("Pedido atendido. Venta registrada.")
        // Both checks run inside one block synchronized on the server object, so they see one
        // state as long as the stub changes its tables under the same monitor.
        synchronized(server) {
            assertTrue(server.rows("ventas").any { it.optString("id_pedido_pen") == "300" })
            assertTrue(server.rows("pedidos_pendientes").none { it.optString("id_pedido_pen") == "300" })
        }
        // The list refreshes after the reply, so the test waits up to 5 s for the order card to
        // disappear.
        composeRule.waitUntil(5_000) { composeRule.onAllNodes(hasText("Pedido #300", substring = true)).fetchSemanticsNodes().isEmpty() }
        composeRule.onNodeWithText("Firmar y atender").assertDoesNotExist()
        // Robolectric's shadow NotificationManager lists every notification posted, and one must
        // carry the title "Pedido atendido".
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Pedido atendido" })
    }

    @Test
    fun serverRejectionIsReportedAndKeepsTheForm() {
        openOrder300()
        // Removing the order on the server after the form is open makes the attend request fail
        // with "El pedido 300 no existe".
        synchronized(server) { server.rows("pedidos_pendientes").clear() }
        signAndAttend()
        waitForText("Error atendiendo pedido: El pedido 300 no existe")
        composeRule.onNodeWithText("Firmar y atender").assertExists()
    }
}
