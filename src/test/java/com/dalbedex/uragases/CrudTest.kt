/*
 * Drives the Clientes and Usuarios del sistema screens as the admin and checks each write against
 * the stub server's tables. Every test starts logged in, with the local tables already filled by
 * one SyncWorker run, so the Bodega and Rol dropdowns have options. The private helpers find a
 * field by its visible label, scroll it into view, and then replace its text or click it.
 * serverClients reads the server rows back for one identificacion. Steps depend on order: a client
 * is saved, found by search, edited and deleted, and each step waits for the server state before
 * the next one starts.
 */
package com.dalbedex.uragases

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class CrudTest : UragasesAppTest() {

    /** Logs in as admin and lets the background sync fill the local tables the dropdowns read. */
    @Before
    fun loginAsAdmin() {
        login("admin", "admin123")
        // doWork is called directly inside runBlocking instead of being enqueued, so the sync has
        // finished before the first test step runs.
        runBlocking { TestListenableWorkerBuilder<SyncWorker>(context).build().doWork() }
    }

    private fun type(label: String, text: String) = composeRule.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    /**
     * Opens the dropdown, waits for the option to be composed, then clicks it; a missing option
     * fails through waitForText with a dump of the screen.
     */
    private fun pick(label: String, option: String) {
        composeRule.onNodeWithText(label).performScrollTo().performClick()
        waitForText(option)
        composeRule.onNodeWithText(option).performClick()
    }

    /**
     * Matches by substring, and onNodeWithText fails if more than one node holds the text.
     */
    private fun click(text: String) = composeRule.onNodeWithText(text, substring = true).performClick()

    private fun clickInList(text: String) {
        // Waits until a scrollable list exists, then scrolls it to the row holding the text. Rows
        // outside the viewport are not in the semantics tree, so a plain click would not find
        // them.
        composeRule.waitUntil(15_000) { composeRule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
        click(text)
    }

    private fun newClient(identificacion: String, nombre: String) {
        click("Nuevo")
        pick("Bodega", "Bodega Centro")
        type("Identificación", identificacion)
        type("Nombre", nombre)
        composeRule.onNodeWithText("Guardar").performScrollTo().performClick()
    }

    private fun serverClients(identificacion: String) = server.rows("clientes").filter { it.optString("identificacion") == identificacion }

    @Test
    fun clientIsCreatedEditedAndDeletedOnTheServer() {
        openModule("Clientes")
        newClient("555001", "Cliente Prueba")
        waitForText("Registro guardado")
        // After Bodega Centro is picked, the server row is expected to carry id_bodega 10.
        assertEquals("10", serverClients("555001").single().optString("id_bodega"))

        composeRule.onNodeWithText("Buscar").performTextReplacement("555001")
        // Waiting for the count "1 registros" makes sure the list holds only the searched client
        // before Editar is pressed.
        composeRule.waitUntil(15_000) { composeRule.onAllNodesWithText("1 registros").fetchSemanticsNodes().isNotEmpty() }
        clickInList("Editar")
        type("Nombre", "Cliente Editado")
        composeRule.onNodeWithText("Guardar").performScrollTo().performClick()
        // "Cliente Editado" was typed, but the stored name is expected in upper case.
        composeRule.waitUntil(15_000) { serverClients("555001").single().optString("nombre") == "CLIENTE EDITADO" }

        clickInList("Eliminar")
        composeRule.waitUntil(15_000) { serverClients("555001").isEmpty() }
    }

    @Test
    fun duplicateIdentificacionInTheSameBodegaIsRefused() {
        openModule("Clientes")
        newClient("800200", "Otra Esquina")
        // 800200 is expected to exist already in the picked bodega, so saving must show the
        // refusal and leave a single server row.
        waitForText("Puede existir en otra bodega, pero no repetirse en la misma.")
        assertEquals(1, serverClients("800200").size)
    }

    @Test
    fun systemUsersAreSavedOnlineOnly() {
        openModule("Usuarios del sistema")
        // Waits for the three seeded users to load before opening the form.
        waitForText("3 registros")
        click("Nuevo")
        type("Usuario", "operador")
        type("Contraseña", "clave123")
        pick("Rol", "Vendedor")
        composeRule.onNodeWithText("Guardar").performScrollTo().performClick()
        waitForText("Usuario guardado")
        // The Vendedor option is expected to be stored with Rol "2".
        assertTrue(server.rows("wp_users").any { it.optString("user_login") == "operador" && it.optString("Rol") == "2" })

        // With the stub offline, Comprobar conexión must make this screen report that it needs
        // internet instead of falling back to local rows.
        server.online = false
        composeRule.onNodeWithText("Comprobar conexión").performClick()
        waitForText("Usuarios de sistema requiere internet. No se cargan usuarios desde datos locales.")
    }
}
