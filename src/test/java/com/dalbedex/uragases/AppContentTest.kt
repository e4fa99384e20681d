/*
 * Runs end-to-end UI tests of app start, connectivity and login against the stub server, through
 * helpers from UragasesAppTest. Each test drives screens by their texts, switches server.online to
 * simulate connectivity, and then checks SessionManager's stored session or WorkManager's
 * registered work.
 */
package com.dalbedex.uragases

import android.app.NotificationManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class AppContentTest : UragasesAppTest() {

    @Test
    fun startShowsLoginAfterLocalDataAndSchedulesWork() {
        waitForText("Ingresar")
        assertNotNull(context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("uragases_ch"))
        val workManager = WorkManager.getInstance(context)
        // Each unique work name must be enqueued exactly once at start.
        listOf("SyncWorkerPeriodic", "NotifWorkerBogota08", "NotifWorkerBogota16", "WeeklySalesCleanupBogota", "uragases_sync_now").forEach {
            assertEquals(it, 1, workManager.getWorkInfosForUniqueWork(it).get().size)
        }
    }

    @Test
    fun pingDecidesTheConnectionShown() {
        login("vendedor", "vende123")
        // Only the server's reachability changes between the two checks, so the shown status must
        // follow each ping.
        server.online = false
        composeRule.onNodeWithText("Comprobar conexión").performClick()
        waitForText("🔴 Sin conexión")
        server.online = true
        composeRule.onNodeWithText("Comprobar conexión").performClick()
        waitForText("🟢 En línea")
    }

    @Test
    fun onlineLoginChecksThePassword() {
        waitForText("Ingresar")
        composeRule.onNodeWithText("Usuario").performTextReplacement("vendedor")
        composeRule.onNodeWithText("Contraseña").performTextReplacement("mala")
        composeRule.onNodeWithText("Ingresar").performClick()
        waitForText("Contraseña incorrecta")
        // A rejected password stores no session.
        assertNull(SessionManager(context).getSession())
        login("vendedor", "vende123")
        // The session takes the stub server's bodega for vendedor.
        assertEquals(10, SessionManager(context).getSession()?.idBodega)
    }

    @Test
    fun offlineLoginUsesCachedCredentialsOnly() {
        login("vendedor", "vende123")
        composeRule.onNodeWithText("Cerrar sesión").performClick()
        server.online = false
        waitForText("Ingresar")
        // Offline, a user with no cached login on this device is refused.
        composeRule.onNodeWithText("Usuario").performTextReplacement("admin")
        composeRule.onNodeWithText("Contraseña").performTextReplacement("admin123")
        composeRule.onNodeWithText("Ingresar").performClick()
        waitForText("No se pudo iniciar sesión")
        // The user field still holds "admin", so vendedor's cached password must not unlock admin,
        // and the login screen stays.
        composeRule.onNodeWithText("Contraseña").performTextReplacement("vende123")
        composeRule.onNodeWithText("Ingresar").performClick()
        composeRule.waitForIdle()
        waitForText("Ingresar")
        assertNull(SessionManager(context).getSession())
        // Offline, vendedor's own cached credentials succeed.
        login("vendedor", "vende123")
        assertEquals("vendedor", SessionManager(context).getSession()?.username)
    }

    @Test
    fun logoutKeepsRememberedCredentials() {
        waitForText("Ingresar")
        // Selects the only toggleable node on the login screen, the remember option; onNode fails
        // if more than one node matches.
        composeRule.onNode(isToggleable()).performClick()
        login("vendedor", "vende123")
        composeRule.onNodeWithText("Cerrar sesión").performClick()
        waitForText("Ingresar")
        assertNull(SessionManager(context).getSession())
        // After logout the remembered user name is still shown on the login screen.
        composeRule.onNodeWithText("vendedor").assertExists()
    }
}
