/*
 * Checks app rules under Robolectric without the UI. The areas covered are write dispatch with its
 * offline queue and double-submit guard, the ordering of queued actions on flush, user scope
 * filtering, money parsing and formatting, and the Bogotá week start. StubServerRule clears local
 * storage and in-memory guards and points ServerApi at a fresh stub before each test. actor adds
 * the vendedor's identity fields to any payload.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalbedex.uragases.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own stub.
     */
    private val server = StubServer()

    @get:Rule
    val serverRule = StubServerRule(server, registerVersion = true)

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * User 2 with rol 2 in bodega 10 and employee 20. It is reused as is and copied with another
     * bodega for scope checks.
     */
    private val vendedor = SessionUser(2, "vendedor", "", 2, "Vendedor", 10, emptyList(), emptyMap(), idEmpleado = 20)

    /**
     * Mutates the payload it is given and returns that same object.
     */
    private fun actor(payload: JSONObject) = payload.put("current_user_id", 2).put("current_id_rol", 2).put("current_nombre_rol", "Vendedor").put("current_id_bodega", 10)

    @Test
    fun writesGoOnlineQueueOfflineAndRefuseADoubleSubmit() = runBlocking {
        val data = JSONObject().put("nombre", "Proveedor Dos")
        val online = executeOrQueueAction(context, "save", actor(JSONObject().put("table", "proveedores").put("pk", "id_proveedor").put("data", data)), true)
        // The reply text of an online write must not contain LOCALMENTE, and the row must exist on
        // the server.
        assertTrue(online, !online.contains("LOCALMENTE"))
        assertTrue(server.rows("proveedores").any { it.optString("nombre") == "Proveedor Dos" })

        // The same write is repeated with a copy of the same data. The guard must still refuse it
        // as a double submit, with a message containing "ya se está procesando".
        val refused = runCatching {
            executeOrQueueAction(context, "save", actor(JSONObject().put("table", "proveedores").put("pk", "id_proveedor").put("data", JSONObject(data.toString()))), true)
        }
        assertTrue(refused.exceptionOrNull()?.message.orEmpty().contains("ya se está procesando"))

        // With the server offline, the write is queued instead of thrown. The reply says
        // LOCALMENTE and the queue's first entry is the save action.
        server.online = false
        val queued = executeOrQueueAction(context, "save", actor(JSONObject().put("table", "proveedores").put("pk", "id_proveedor").put("data", JSONObject().put("nombre", "Proveedor Tres"))), true)
        assertTrue(queued.contains("LOCALMENTE"))
        assertEquals("save", LocalDb.getActions(context).getJSONObject(0).getString("action"))
    }

    @Test
    fun flushSendsTheClientBeforeTheSaleThatNeedsIt() = runBlocking {
        // The sale points to client "-7", which exists only locally until the client is sent.
        val sale = actor(JSONObject())
            .put("id_venta", "V-LOCAL-1").put("fecha_venta", currentDate()).put("id_cliente", "-7").put("id_bodega", 10)
            .put("tipo_pago", "CONTADO").put("total", 50000).put("monto_pagado", 50000)
            .put("detalle", JSONArray().put(JSONObject().put("id_presentacion", 1).put("id_marca", 1).put("cantidad", 1).put("precio", 50000)))
        // The sale is queued before the client, which is the order the flush must undo.
        LocalDb.addAction(context, "create_sale", sale)
        // The pause keeps the two queued entries at least 5 ms apart, so the client action is
        // strictly later than the sale.
        Thread.sleep(5)
        LocalDb.addAction(context, "create_client", actor(JSONObject().put("id_cliente", "-7").put("identificacion", "555").put("nombre", "CLIENTE NUEVO").put("id_bodega", 10)))

        // The flush must send create_client first. The assertion below shows that the sale then
        // carries the server's id for the client instead of -7.
        val (ok, _) = LocalDb.flushPendingActions(context)

        // On failure, the assertion message is the remaining queue.
        assertTrue(LocalDb.getActions(context).toString(), ok)
        val serverClient = server.rows("clientes").first { it.optString("identificacion") == "555" }
        val serverSale = server.rows("ventas").first { it.optString("id_venta") == "V-LOCAL-1" }
        assertEquals(serverClient.optString("id_cliente"), serverSale.optString("id_cliente"))
    }

    @Test
    fun userScopeFollowsRoleBodegaAndClient() {
        // Local clientes: 100 in bodega 10, linked to user 3, and 102 in bodega 11.
        LocalDb.saveConfig(context, "clientes", JSONArray().put(JSONObject().put("id_cliente", 100).put("id_bodega", 10).put("id_usuario_wp", 3))
            .put(JSONObject().put("id_cliente", 102).put("id_bodega", 11)).toString())
        val cartera = listOf(JSONObject().put("id_cartera", 1).put("id_cliente", 100).put("id_bodega", 10), JSONObject().put("id_cartera", 2).put("id_cliente", 102).put("id_bodega", 11))
        val admin = SessionUser(1, "admin", "", 1, "Administrador", 0, emptyList(), emptyMap())
        val cliente = SessionUser(3, "cliente", "", 3, "Cliente", 0, emptyList(), emptyMap(), idCliente = 100)
        val otraBodega = vendedor.copy(idBodega = 11)

        // Admin sees both cartera rows. A vendedor of bodega 11 sees only cartera 2. The client
        // user 100 sees only its own cartera 1 and no inventory rows at all.
        assertEquals(2, filterByUserScope("cartera", cartera, admin, context).size)
        assertEquals(listOf("2"), filterByUserScope("cartera", cartera, otraBodega, context).map { safeString(it, "id_cartera") })
        assertEquals(listOf("1"), filterByUserScope("cartera", cartera, cliente, context).map { safeString(it, "id_cartera") })
        assertEquals(0, filterByUserScope("inventario_actual", listOf(JSONObject().put("id_bodega", 10)), cliente, context).size)
    }

    @Test
    fun moneyIsReadAndWrittenInPesos() {
        // Dots are thousands separators here, so "$ 1.234.567" is 1234567. A single dot followed
        // by two decimals reads as a decimal point, and a comma is a decimal comma: 15.000,5 is
        // 15000.5.
        assertEquals(1234567.0, parseMoneyValue("$ 1.234.567"), 0.0)
        assertEquals(15000.75, parseMoneyValue("15000.75"), 0.0)
        assertEquals(15000.5, parseMoneyValue("15.000,5"), 0.0)
        // Formatting, parsing and formatting again returns the same text.
        assertEquals("$ 1.234.567", formatCOP(parseMoneyValue(formatCOP(1234567.0))))
    }

    @Test
    fun weekStartsOnMondayInBogota() {
        val cal = bogotaCalendar()
        // The week start string is parsed in the Bogotá zone. It must be a Monday, not after
        // today, and less than seven days before now.
        val monday = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).apply { timeZone = cal.timeZone }.parse(currentWeekStartBogota())!!
        val start = java.util.Calendar.getInstance(cal.timeZone).apply { time = monday }
        assertEquals(java.util.Calendar.MONDAY, start.get(java.util.Calendar.DAY_OF_WEEK))
        assertTrue(compareDateOnly(currentWeekStartBogota(), todayDateOnly()) <= 0)
        assertTrue(cal.timeInMillis - start.timeInMillis < 7L * 24 * 3600 * 1000)
    }
}
