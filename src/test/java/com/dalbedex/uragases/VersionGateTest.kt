/*
 * Starts the app with its installed version unknown to the stub server and checks that a
 * mandatory-update screen blocks entry. The download button must open a VIEW intent on the
 * server's host. Once the server registers the version and the clock moves past the reply cache,
 * "Verificar de nuevo" leads to the login screen and a toast mentioning "actualizada".
 */
package com.dalbedex.uragases

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class VersionGateTest : UragasesAppTest(registerVersion = false) {

    @Test
    fun unregisteredVersionBlocksUntilTheServerRegistersIt() {
        waitForText("Actualización obligatoria")
        waitForText("no está registrada")
        composeRule.onNodeWithText("Descargar actualización").performClick()
        val intent = shadowOf(composeRule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The expected link is the server URL up to "/api.php" followed by "/download/app.apk".
        assertEquals(server.url.substringBefore("/api.php") + "/download/app.apk", intent.dataString)

        server.registerVersion(StubServerRule.INSTALLED_VERSION)
        // Without this advance, the recheck would receive the cached refusal.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_600)) // ServerApi reuses an identical GET's reply for 1.5 s
        composeRule.onNodeWithText("Verificar de nuevo").performClick()
        waitForText("Ingresar")
        // Polls for up to 5 s, because the toast may appear after the login screen does.
        composeRule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast()?.contains("actualizada") == true }
    }
}
