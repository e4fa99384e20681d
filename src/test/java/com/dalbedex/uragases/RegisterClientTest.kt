/*
 * Registers a client from the login screen without signing in. fillAndRegister types the
 * identification, name, phone and address, picks municipality CAREPA, and presses Registrarme. The
 * bodega is picked separately so each test can choose it. The first test checks the server row's
 * bodega and municipality. The second checks two refusals that must come before anything reaches
 * the server.
 */
package com.dalbedex.uragases

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RegisterClientTest : UragasesAppTest() {

    private fun type(label: String, text: String) = composeRule.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    private fun pick(label: String, option: String) {
        composeRule.onNodeWithText(label).performScrollTo().performClick()
        waitForText(option)
        composeRule.onNodeWithText(option).performClick()
    }

    private fun fillAndRegister(identificacion: String, nombre: String) {
        type("Identificación", identificacion)
        type("Nombre", nombre)
        type("Teléfono", "3001234567")
        pick("Municipio", "CAREPA")
        type("Dirección", "Calle 1 # 2-3")
        composeRule.onNodeWithText("Registrarme").performScrollTo().performClick()
    }

    private fun openRegistration() {
        waitForText("Registrarme como cliente")
        composeRule.onNodeWithText("Registrarme como cliente").performClick()
    }

    @Test
    fun clientRegistersFromTheLoginScreen() {
        openRegistration()
        pick("Bodega", "Bodega Norte")
        fillAndRegister("777001", "Nuevo Cliente")
        waitForText("Cliente 777001 registrado correctamente.")
        val row = server.rows("clientes").single { it.optString("identificacion") == "777001" }
        // Bodega Norte is expected to be stored as id_bodega 11.
        assertEquals("11", row.optString("id_bodega"))
        assertEquals("CAREPA", row.optString("municipio"))
    }

    @Test
    fun excludedWarehouseAndMissingFieldSendNothing() {
        // The bodegas kept from an earlier visit still list the administrative one; the server is down now.
        LocalDb.saveConfig(context, "public_bodegas_registro", JSONArray(listOf(
            JSONObject().put("id_bodega", 10).put("nombre", "Bodega Centro"),
            JSONObject().put("id_bodega", 413787540).put("nombre", "Administrativa")
        )).toString())
        // Offline, the registration screen can only list the saved bodegas, which include
        // Administrativa. The server comes back online before submitting, so the refusal cannot
        // come from a failed connection.
        server.online = false
        openRegistration()
        pick("Bodega", "Administrativa")
        server.online = true
        // The row count is taken before both attempts so the test can show that neither one added
        // a client.
        val before = server.rows("clientes").size
        fillAndRegister("777002", "Cliente Admin")
        // The administrative bodega is refused even though the server is reachable.
        waitForText("La bodega seleccionada es administrativa y no está disponible para registro de clientes.")

        pick("Bodega", "Bodega Centro")
        // After switching to a valid bodega, the name is cleared so that the required-field check
        // fires.
        type("Nombre", "")
        composeRule.onNodeWithText("Registrarme").performScrollTo().performClick()
        waitForText("El nombre es obligatorio.")
        assertEquals(before, server.rows("clientes").size)
        assertTrue(server.rows("clientes").none { it.optString("identificacion") == "777002" })
    }
}
