/*
 * Runs the app's WorkManager workers directly under Robolectric against a StubServer that the rule
 * wires in, with a seller session saved before every test. LocalDb both seeds the local state and
 * reads it back. SyncWorker must send queued actions and download only bodega 10 rows, and it must
 * answer Retry while keeping the queue when the server is down. NotificationWorker must post one
 * notification per slot and day for cuotas due today. WeeklySalesCleanupWorker must drop old local
 * sales unless a queued action still names them.
 */
package com.dalbedex.uragases

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.dalbedex.uragases.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    /**
     * This is the same instance the rule uses, so tests can switch it offline and read its rows.
     */
    private val server = StubServer()

    @get:Rule
    val serverRule = StubServerRule(server, registerVersion = true)

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The sync test expects every downloaded row to belong to bodega 10, the value this session
     * carries.
     */
    private val vendedor = SessionUser(2, "vendedor", "", 2, "Vendedor", 10, listOf("cartera"), mapOf("cartera" to listOf("ver")), idEmpleado = 20)

    /**
     * The workers run against this saved session, so it must exist before any worker starts.
     */
    @Before
    fun session() = SessionManager(context).saveSession(vendedor)

    /**
     * The slot goes in as input data only when one is given; startWork().get() blocks until the
     * worker's Result is ready.
     */
    private inline fun <reified W : ListenableWorker> run(slot: String? = null): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<W>(context).apply { if (slot != null) setInputData(workDataOf("slot" to slot)) }.build().startWork().get()
    }

    @Test
    fun syncSendsTheQueueAndDownloadsOnlyTheUsersBodega() {
        // Queues one save for proveedores; after a successful sync the queue is empty and the row
        // exists on the server.
        LocalDb.addAction(context, "save", JSONObject().put("table", "proveedores").put("pk", "id_proveedor").put("data", JSONObject().put("nombre", "PROVEEDOR COLA")))
        assertTrue(run<SyncWorker>() is ListenableWorker.Result.Success)
        assertEquals(0, LocalDb.pendingCount(context))
        assertTrue(server.rows("proveedores").any { it.optString("nombre") == "PROVEEDOR COLA" })
        val clientes = localRows(context, "clientes")
        assertTrue(clientes.isNotEmpty())
        assertTrue(clientes.all { safeString(it, "id_bodega") == "10" })
        assertTrue(localRows(context, "inventario_actual").all { safeString(it, "id_bodega") == "10" })
        assertTrue(localRows(context, "presentaciones_cilindros").isNotEmpty())
    }

    @Test
    fun syncRetriesWhenTheServerIsDownAndWorkIsQueued() {
        LocalDb.addAction(context, "save", JSONObject().put("table", "proveedores").put("pk", "id_proveedor").put("data", JSONObject().put("nombre", "X")))
        server.online = false
        // Offline, the worker asks to retry instead of failing, and the action stays queued (count
        // 1).
        assertTrue(run<SyncWorker>() is ListenableWorker.Result.Retry)
        assertEquals(1, LocalDb.pendingCount(context))
    }

    @Test
    fun dueCuotasNotifyOncePerSlotAndDay() {
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        assertTrue(run<NotificationWorker>("08") is ListenableWorker.Result.Success)
        // With no cartera data stored, the worker still succeeds but posts nothing.
        assertEquals(0, manager.allNotifications.size)

        LocalDb.saveConfig(context, "clientes", JSONArray().put(JSONObject().put("id_cliente", 101).put("id_bodega", 10).put("nombre", "TIENDA LA ESQUINA")).toString())
        LocalDb.saveConfig(context, "cartera", JSONArray().put(JSONObject().put("id_cartera", 500).put("id_venta", "V1").put("id_cliente", 101).put("id_bodega", 10).put("saldo_restante", 300000)).toString())
        // Of the two cuotas, only the one due today counts, so the text names 1 cuota of 150000,
        // written "$ 150.000".
        LocalDb.saveConfig(context, "cartera_cuotas", JSONArray()
            .put(JSONObject().put("id_cuota", 700).put("id_cartera", 500).put("id_bodega", 10).put("saldo_cuota", 150000).put("fecha_vencimiento", todayDateOnly()))
            .put(JSONObject().put("id_cuota", 701).put("id_cartera", 500).put("id_bodega", 10).put("saldo_cuota", 150000).put("fecha_vencimiento", "2099-01-01")).toString())
        // Running the same slot twice on one day must still yield a single notification.
        run<NotificationWorker>("08")
        run<NotificationWorker>("08")

        assertEquals(1, manager.allNotifications.size)
        val text = manager.allNotifications[0].extras.getString("android.text").orEmpty()
        assertTrue(text, text.startsWith("1 cuota(s), total $ 150.000. Cliente: TIENDA LA ESQUINA."))
    }

    @Test
    fun weeklyCleanupDropsOldSalesAndKeepsPendingOnes() {
        val old = "2020-01-06 10:00:00"
        LocalDb.saveConfig(context, "ventas", JSONArray()
            .put(JSONObject().put("id_venta", "OLD").put("fecha_venta", old))
            .put(JSONObject().put("id_venta", "QUEUED").put("fecha_venta", old))
            .put(JSONObject().put("id_venta", "NEW").put("fecha_venta", currentDate())).toString())
        // This queued create_sale keeps QUEUED alive even though its date is as old as OLD's; NEW
        // survives because it is dated today.
        LocalDb.addAction(context, "create_sale", JSONObject().put("id_venta", "QUEUED"))
        assertTrue(run<WeeklySalesCleanupWorker>() is ListenableWorker.Result.Success)
        assertEquals(setOf("QUEUED", "NEW"), localRows(context, "ventas").map { safeString(it, "id_venta") }.toSet())
    }
}
