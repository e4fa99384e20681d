package com.dalbedex.uragases

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PedidosTest : UragasesAppTest() {

    private fun click(text: String, substring: Boolean = false) =
        composeRule.onNodeWithText(text, substring = substring).performScrollTo().performClick()

    private fun attendOrder300(beforeSigning: () -> Unit = {}) {
        login("vendedor", "vende123")
        openModule("Pedidos")
        waitForText("Pedido #300")
        beforeSigning()
        click("Pedido #300", substring = true)
        click("Firmar y atender")
        click("Aceptar firma")
    }

    @Test
    fun attendedOrderBecomesASaleAndLeavesTheList() {
        attendOrder300()
        waitForText("Pedido atendido.")
        synchronized(server) {
            assertTrue(server.rows("ventas").any { it.optString("id_pedido_pen") == "300" })
            assertTrue(server.rows("pedidos_pendientes").none { it.optString("id_pedido_pen") == "300" })
        }
        composeRule.waitUntil(5_000) {
            composeRule.onAllNodes(androidx.compose.ui.test.hasText("Pedido #300", substring = true)).fetchSemanticsNodes().isEmpty()
        }
        composeRule.onNodeWithText("Firmar y atender").assertDoesNotExist()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Pedido atendido" })
    }

    @Test
    fun serverRejectionIsReportedAndKeepsTheForm() {
        attendOrder300 { synchronized(server) { server.rows("pedidos_pendientes").clear() } }
        waitForText("Error atendiendo pedido: El pedido pendiente 300 no existe")
        composeRule.onNodeWithText("Firmar y atender").assertExists()
    }
}
