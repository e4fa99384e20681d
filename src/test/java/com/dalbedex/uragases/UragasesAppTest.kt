/*
 * Shared harness for the UI tests: it runs MainActivity under Robolectric against a fresh
 * StubServer for each test. The rule chain fixes the setup order. StubServerRule first resets
 * local state, clears in-memory guards and starts the server. WorkManagerRule then installs a
 * synchronous test WorkManager. Only then does composeRule launch the activity, so the app finds
 * both ready at start. The helpers find everything by visible text and wait for it. waitForText
 * turns a timeout into an assertion that carries the screen's semantics tree.
 */
package com.dalbedex.uragases

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalbedex.uragases.stub.StubServer
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Initializes a test WorkManager before the activity under test is launched. */
class WorkManagerRule : ExternalResource() {
    override fun before() {
        // SynchronousExecutor runs work on the calling thread, so a worker runs to completion as
        // soon as it starts.
        val config = Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).setExecutor(SynchronousExecutor()).build()
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext(), config)
    }
}

/**
 * Starts the stub server and points ServerApi at it; registers the installed version unless told not to.
 * LocalDb, AppWriteActionGuard and ServerApi's reply reuse keep state in memory across the tests of one
 * Robolectric run (whose clock restarts each test), so each test starts from an empty device.
 */
class StubServerRule(val server: StubServer, private val registerVersion: Boolean) : ExternalResource() {
    override fun before() {
        LocalDb.clearAllLocalContentForReset(ApplicationProvider.getApplicationContext())
        // Reads each static field by name through reflection, since get(null) reads a static. Maps
        // and collections are emptied; a value of any other type is left as it is.
        listOf(AppWriteActionGuard::class.java to "inFlight", AppWriteActionGuard::class.java to "recentlyFinished", ServerApi::class.java to "recentGets").forEach { (owner, field) ->
            when (val held = owner.getDeclaredField(field).apply { isAccessible = true }.get(null)) {
                is MutableMap<*, *> -> held.clear()
                is MutableCollection<*> -> held.clear()
            }
        }
        server.start()
        // The stub's address goes into a system property that ServerApi reads, and it is cleared
        // in after.
        System.setProperty("uragases.api.url", server.url)
        if (registerVersion) server.registerVersion(INSTALLED_VERSION)
        // The notification permission is granted so notifications such as PedidosTest's are
        // posted.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun after() {
        server.stop()
        System.clearProperty("uragases.api.url")
    }

    companion object {
        /**
         * The version string that is registered on the stub as the installed one.
         */
        const val INSTALLED_VERSION = "appxentory version v1.028"
    }
}

/** MainActivity under Robolectric against the stub server, as a user runs the app. */
@RunWith(RobolectricTestRunner::class)
abstract class UragasesAppTest(registerVersion: Boolean = true) {
    /**
     * Each test instance gets its own stub, which StubServerRule starts and stops.
     */
    val server = StubServer()
    val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StubServerRule(server, registerVersion)).around(WorkManagerRule()).around(composeRule)

    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun waitForText(text: String, timeoutMs: Long = 15_000) {
        try {
            composeRule.waitUntil(timeoutMs) {
                // The unmerged tree is searched so that text inside merged nodes such as buttons
                // still matches, and matching is by substring.
                composeRule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("\"$text\" not shown; the screen holds:\n" + composeRule.onRoot().printToString(), e)
        }
    }

    fun login(username: String, password: String) {
        waitForText("Ingresar")
        composeRule.onNodeWithText("Usuario").performTextReplacement(username)
        composeRule.onNodeWithText("Contraseña").performTextReplacement(password)
        composeRule.onNodeWithText("Ingresar").performClick()
        waitForText("Cerrar sesión")
        // Online, login is complete only once the status badge reads "🟢 En línea".
        if (server.online) waitForText("🟢 En línea")
    }

    fun openModule(title: String) {
        composeRule.onNodeWithText(title).performScrollTo().performClick()
        // Every module screen shows Volver al menú, which signals that it has opened.
        waitForText("Volver al menú")
    }

    /** Presses the button that opens the camera and answers it with a small photo. */
    fun takePhotoWith(button: String) {
        composeRule.onNodeWithText(button).performScrollTo().performClick()
        // Waiting for idle lets the click's activity launch be recorded before the shadow reads
        // it.
        composeRule.waitForIdle()
        val shadow = shadowOf(composeRule.activity)
        val camera = shadow.nextStartedActivityForResult.intent
        // Answers the camera with a 20×10 bitmap in the "data" extra, the form of a thumbnail
        // camera result.
        shadow.receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)))
    }
}
