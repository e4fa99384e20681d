/*
 * Sends the locally queued actions to the server on the IO dispatcher, one at a time, and returns
 * whether every one succeeded along with the last status message. The shared flag on LocalDb stops
 * two flushes from running at once and is cleared in finally. Each action is re-read from storage,
 * posted, and has its local cache effects applied before it is removed. A failure drops the
 * action, finds the sale already on the server, or leaves the action queued with its error
 * details. A full download runs only when everything succeeded or a rejected inventory move
 * requires it.
 */
package com.dalbedex.uragases

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun flushPendingActionsIo(context: Context): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    // compareAndSet fails while another flush holds the flag, so this call returns false without
    // touching the queue.
    if (!LocalDb.flushingPending.compareAndSet(false, true)) {
        return@withContext Pair(false, "Sincronización ya en curso")
    }
    try {
        val queue = LocalDb.getActions(context)
        if (queue.length() == 0) return@withContext Pair(true, "Sin pendientes")
        // optJSONObject yields null for entries that are not objects, and mapNotNull drops them
        // before sorting.
        val actions = (0 until queue.length()).mapNotNull { queue.optJSONObject(it) }
            .sortedWith(TimestampThenBy(PendingActionPriorityComparator()))
        var allOk = true
        var requiresFullSyncDown = false
        var lastMessage = ""
        for (item in actions) {
            val id = item.optString("id")
            val action = item.optString("action")
            // The stored copy is preferred so that changes saved after the queue was read are the
            // ones sent; if the action is no longer stored, the snapshot is used.
            val latest = LocalDb.findAction(context, id) ?: item
            val payload = latest.optJSONObject("payload") ?: item.optJSONObject("payload") ?: JSONObject()
            // These actions are never posted. They are removed and mark the whole flush as not
            // successful.
            if (payload.optString("table") == "wp_users" || action == "save_system_user") {
                LocalDb.removeAction(context, id)
                allOk = false
                lastMessage = "Usuario del sistema descartado de cola local: debe guardarse directamente en servidor."
                continue
            }
            try {
                val isPendingSale = action == "create_sale" || action == "attend_pending_order"
                // A validation failure throws into the same catch path as a server error.
                if (isPendingSale) validateSaleClientForSubmission(context, payload)
                val res = ServerApi.post(action, payload)

                if (action == "create_client" || action == "register_client") {
                    val serverClient = res.optJSONObject("client")
                    if (serverClient != null) {
                        LocalDb.upsertRow(context, "clientes", serverClient, listOf("id_cliente"))
                        reconcilePendingSalesClient(context, payload, serverClient)
                    }
                }
                if (isPendingSale) reconcileLocalSaleServerIdentity(context, payload, res)
                if (action == "create_payment") applyPaymentToLocalCache(context, payload, res)
                if (action == "update_credit_adjustment") applyCreditAdjustmentUpdateToLocalCache(context, payload, res)
                if (action == "delete_credit_adjustment") applyCreditAdjustmentDeleteToLocalCache(context, payload, res)

                // Removal comes after the post and every cache update. If a cache update throws,
                // the action stays queued and is posted again on a later flush.
                LocalDb.removeAction(context, id)
                lastMessage = res.optString("message", "Sincronizado con servidor")
            } catch (e: Exception) {
                val errorMessage = e.message ?: e.javaClass.simpleName
                val remote = e as? RemoteApiException
                // A retryable inventory error instead falls through and stays queued like any
                // other failure.
                if (action == "inventory_move" && remote != null && !remote.retryable) {
                    LocalDb.removeAction(context, id)
                    requiresFullSyncDown = true
                    allOk = false
                    lastMessage = "Movimiento de inventario rechazado por el servidor: $errorMessage"
                    enviarNotificacionGlobal(context, "Movimiento de inventario no sincronizado", "$errorMessage. La caché se actualizará con el saldo real del servidor.")
                    Log.e("SYNC", "Movimiento de inventario descartado por validación definitiva: $errorMessage", e)
                    continue
                }
                val isPendingSale = action == "create_sale" || action == "attend_pending_order"
                val saleId = payload.optString("id_venta")
                // Consultamos por el ID de la venta; si ya existe en el servidor, removemos la acción local.
                var confirmed = false
                // A sale whose post failed, for example on a timeout, may still have been stored
                // by the server, so it is looked up by id_venta before it is kept as pending.
                if (isPendingSale && saleId.isNotBlank()) {
                    try {
                        val check = ServerApi.get("check_sale", mapOf("id_venta" to saleId))
                        confirmed = check.optBoolean("exists", false)
                        if (confirmed) {
                            LocalDb.removeAction(context, id)
                            lastMessage = check.optString("message", "Venta confirmada en servidor")
                        }
                    } catch (ignored: Exception) {
                        // Si la consulta falla, la acción queda pendiente con el error original.
                    }
                }
                if (!confirmed) {
                    allOk = false
                    // For example, a create_sale failing with missingDependency "clientes", or
                    // with a message containing "Cliente", counts as a client error.
                    val clientError = isPendingSale && (
                        remote?.errorCode == "SALE_CLIENT_NOT_FOUND" ||
                            remote?.missingDependency == "clientes" ||
                            errorMessage.contains("cliente", ignoreCase = true)
                        )
                    val requiresManualCorrection = isPendingSale && (clientError || remote?.retryable == false)
                    // A notification is sent only when updateActionTry reports that this is the
                    // first alert, so repeated failures do not send it again.
                    val firstAlert = LocalDb.updateActionTry(context, id, errorMessage, remote?.errorCode.orEmpty(), remote?.missingDependency.orEmpty(), requiresManualCorrection)
                    if (firstAlert) {
                        enviarNotificacionGlobal(context, "Venta pendiente requiere corrección", "Venta #${payload.optString("id_venta")}: $errorMessage. Abra Ventas y pulse CORREGIR.")
                    }
                    lastMessage = errorMessage
                    Log.e("SYNC", "No se pudo sincronizar pendiente $action/$id: $errorMessage", e)
                }
            }
        }
        // A partial failure without a rejected inventory move skips the download, which leaves
        // unsent local changes in the cache.
        if (allOk) {
            LocalDb.syncDownAll(context)
        } else if (requiresFullSyncDown) {
            // Se actualiza todo con los saldos reales del servidor.
            LocalDb.syncDownAll(context, force = true)
        }
        Pair(allOk, lastMessage)
    } finally {
        // Runs on every exit path, including early returns and exceptions, so later flushes are
        // not blocked.
        LocalDb.flushingPending.set(false)
    }
}
