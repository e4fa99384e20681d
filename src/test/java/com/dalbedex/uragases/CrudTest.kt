package com.dalbedex.uragases

import androidx.compose.ui.test.onNodeWithText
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
        runBlocking { TestListenableWorkerBuilder<SyncWorker>(context).build().doWork() }
    }

    private fun type(label: String, text: String) = composeRule.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    private fun pick(label: String, option: String) {
        composeRule.onNodeWithText(label).performScrollTo().performClick()
        waitForText(option)
        composeRule.onNodeWithText(option).performClick()
    }

    private fun click(text: String) = composeRule.onNodeWithText(text, substring = true).performScrollTo().performClick()

    private fun newClient(identificacion: String, nombre: String) {
        click("Nuevo")
        pick("Bodega", "Bodega Centro")
        type("Identificación", identificacion)
        type("Nombre", nombre)
        click("Guardar")
    }

    private fun serverClients(identificacion: String) = server.rows("clientes").filter { it.optString("identificacion") == identificacion }

    @Test
    fun clientIsCreatedEditedAndDeletedOnTheServer() {
        openModule("Clientes")
        newClient("555001", "Cliente Prueba")
        waitForText("CLIENTE PRUEBA")
        assertEquals("10", serverClients("555001").single().optString("id_bodega"))

        type("Buscar", "555001")
        waitForText("1 registros")
        click("Editar")
        type("Nombre", "Cliente Editado")
        click("Guardar")
        waitForText("CLIENTE EDITADO")
        assertEquals("CLIENTE EDITADO", serverClients("555001").single().optString("nombre"))

        click("Eliminar")
        waitForText("Registro eliminado")
        composeRule.waitUntil(5_000) { serverClients("555001").isEmpty() }
    }

    @Test
    fun duplicateIdentificacionInTheSameBodegaIsRefused() {
        openModule("Clientes")
        newClient("800200", "Otra Esquina")
        waitForText("Puede existir en otra bodega, pero no repetirse en la misma.")
        assertEquals(1, serverClients("800200").size)
    }

    @Test
    fun systemUsersAreSavedOnlineOnly() {
        openModule("Usuarios del sistema")
        waitForText("vendedor")
        click("Nuevo")
        type("Usuario", "operador")
        type("Contraseña", "clave123")
        pick("Rol", "Vendedor")
        click("Guardar")
        waitForText("Usuario guardado")
        assertTrue(server.rows("wp_users").any { it.optString("user_login") == "operador" && it.optString("Rol") == "2" })

        server.online = false
        composeRule.onNodeWithText("Comprobar conexión").performClick()
        waitForText("Usuarios de sistema requiere internet. No se cargan usuarios desde datos locales.")
    }
}
