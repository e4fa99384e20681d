/*
 * Sends writes to the server or queues them locally, then mirrors a successful reply into the
 * locally cached tables. executeOrQueueAction is the entry point. It holds a guard key for the
 * request and dispatches the reply by action name to the cache updaters. Any failure that is
 * retryable or an IOException falls through to LocalDb's action queue. The helpers rewrite LocalDb
 * tables by id, and queued sales are repointed when a locally created client gets its server id.
 */
package com.dalbedex.uragases

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Online: sends the write once (AppWriteActionGuard refuses an identical one in flight or just
 * done) and applies the reply to the local cache. Offline, or when the server can't be reached,
 * the write waits in the local queue.
 */
suspend fun executeOrQueueAction(context: Context, action: String, payload: JSONObject, isOnline: Boolean): String = withContext(Dispatchers.IO) {
    if (isOnline) {
        // A null key means an identical write is already being handled, and nothing is sent or
        // queued.
        val key = AppWriteActionGuard.acquire(action, payload)
            ?: throw Exception("La misma operación ya se está procesando. Espere un momento.")
        try {
            val res = ServerApi.post(action, payload)
            applyServerReplyToLocalCache(context, action, payload, res)
            // Returns out of withContext and skips the queueing below; a blank message falls back
            // to a fixed text.
            return@withContext res.optString("message").ifBlank { "Guardado en servidor." }
        } catch (e: RemoteApiException) {
            // Only a retryable remote error falls through to the queue; other errors reach the
            // caller without being queued.
            if (!e.retryable) throw e
        } catch (e: java.io.IOException) {
            // Sin respuesta del servidor: se guarda en la cola local.
        } finally {
            // Runs on success, on rethrow and on fall-through, so the key never stays held.
            AppWriteActionGuard.release(key)
        }
    }
    // Reached when offline, or after a retryable or IO failure.
    LocalDb.addAction(context, action, payload)
    "Guardado LOCALMENTE. Se enviará al servidor cuando haya conexión."
}

private fun applyServerReplyToLocalCache(context: Context, action: String, payload: JSONObject, res: JSONObject) {
    when (action) {
        "create_sale", "attend_pending_order" -> reconcileLocalSaleServerIdentity(context, payload, res)
        "create_payment" -> applyPaymentToLocalCache(context, payload, res)
        "update_credit_adjustment" -> applyCreditAdjustmentUpdateToLocalCache(context, payload, res)
        "delete_credit_adjustment" -> applyCreditAdjustmentDeleteToLocalCache(context, payload, res)
        "create_client", "register_client" -> res.optJSONObject("client")?.let {
            LocalDb.upsertRow(context, "clientes", it, listOf("id_cliente"))
            reconcilePendingSalesClient(context, payload, it)
        }
        "save" -> (res.optJSONObject("row") ?: payload.optJSONObject("data"))?.let { row ->
            LocalDb.upsertRow(context, payload.optString("table"), row, listOf(payload.optString("pk")))
        }
        "delete" -> {
            val table = payload.optString("table")
            // A delete rewrites the whole table without the rows whose pk matches the payload's
            // id.
            val kept = localRows(context, table).filter { safeString(it, payload.optString("pk")) != safeString(payload, "id") }
            LocalDb.saveConfig(context, table, JSONArray(kept).toString())
        }
    }
}

/** The credit, its cuotas and the abono a payment reply carries replace the local rows. */
fun applyPaymentToLocalCache(context: Context, payload: JSONObject, res: JSONObject) {
    res.optJSONObject("abono")?.let { LocalDb.upsertRow(context, "abonos", it, listOf("id_abono")) }
    applyCarteraReply(context, res)
}

fun applyCreditAdjustmentUpdateToLocalCache(context: Context, payload: JSONObject, res: JSONObject) {
    // Only a cached abono is updated: a copy with the new monto replaces it, and an unknown id
    // changes nothing.
    localRows(context, "abonos").firstOrNull { safeString(it, "id_abono") == safeString(payload, "id_abono") }?.let {
        LocalDb.upsertRow(context, "abonos", JSONObject(it.toString()).put("monto", payload.opt("monto")), listOf("id_abono"))
    }
    applyCarteraReply(context, res)
}

fun applyCreditAdjustmentDeleteToLocalCache(context: Context, payload: JSONObject, res: JSONObject) {
    val kept = localRows(context, "abonos").filter { safeString(it, "id_abono") != safeString(payload, "id_abono") }
    LocalDb.saveConfig(context, "abonos", JSONArray(kept).toString())
    applyCarteraReply(context, res)
}

private fun applyCarteraReply(context: Context, res: JSONObject) {
    res.optJSONObject("cartera")?.let { LocalDb.upsertRow(context, "cartera", it, listOf("id_cartera")) }
    // An empty cuotas array leaves the cached cuotas as they are.
    res.optJSONArray("cuotas")?.toObjectList()?.takeIf { it.isNotEmpty() }?.let {
        LocalDb.mergeRowsCapped(context, "cartera_cuotas", it, "id_cuota")
    }
}

/** The sale the server stored (with its credit and cuotas) goes into the local cache under the same id_venta. */
fun reconcileLocalSaleServerIdentity(context: Context, payload: JSONObject, res: JSONObject) {
    // A reply without venta changes no cache.
    val venta = res.optJSONObject("venta") ?: return
    LocalDb.upsertRow(context, "ventas", venta, listOf("id_venta"))
    applyCarteraReply(context, res)
}

/** Queued sales that point at the local client now point at the server's client. */
fun reconcilePendingSalesClient(context: Context, payload: JSONObject, serverClient: JSONObject) {
    val localId = safeString(payload, "id_cliente")
    val serverId = safeString(serverClient, "id_cliente")
    // Nothing happens unless both ids exist and differ.
    if (localId.isBlank() || serverId.isBlank() || localId == serverId) return
    val actions = LocalDb.getActions(context)
    for (i in 0 until actions.length()) {
        val item = actions.optJSONObject(i) ?: continue
        val salePayload = item.optJSONObject("payload") ?: continue
        if (item.optString("action") in setOf("create_sale", "attend_pending_order") && safeString(salePayload, "id_cliente") == localId) {
            LocalDb.addAction(context, item.optString("action"), salePayload.put("id_cliente", serverId))
        }
    }
    // Both the local and the server entries are dropped, then the server client is appended,
    // leaving one row with the server id.
    val kept = localRows(context, "clientes").filter { safeString(it, "id_cliente") !in setOf(localId, serverId) }
    LocalDb.saveConfig(context, "clientes", JSONArray(kept + serverClient).toString())
}

/** A queued sale must name its client; without one it waits for correction. */
fun validateSaleClientForSubmission(context: Context, payload: JSONObject) {
    val idCliente = safeString(payload, "id_cliente")
    // An id of 0 is treated like a missing one.
    if (idCliente.isBlank() || idCliente == "0") {
        throw RemoteApiException(errorCode = "SALE_CLIENT_NOT_FOUND", missingDependency = "clientes", message = "La venta no tiene cliente asignado.")
    }
}
