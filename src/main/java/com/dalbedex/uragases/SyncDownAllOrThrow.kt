/*
 * Downloads the compact sync payload on the IO dispatcher and returns true or throws. Unless the
 * call is forced, a recent compact sync with a complete offline core cache ends it early.
 * Otherwise user-scoped parameters go to sync_down, server or session rejections throw, and the
 * payload and full offline core are stored. Pending loans reuse the same parameters, but their
 * failures only log a warning.
 */
package com.dalbedex.uragases

import android.content.Context
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

suspend fun syncDownAllOrThrowIo(
    force: Boolean,
    context: Context,
    user: SessionUser?
): Boolean = withContext(Dispatchers.IO) {
    // A forced call always skips this shortcut and goes to the server.
    val freshExtendedCache =
        !force &&
            LocalDb.compactSyncIsRecent(context) &&
            LocalDb.offlineCoreCacheIsComplete(context)

    if (freshExtendedCache) {
        return@withContext true
    }
    // The session is required only after the cache check fails, so a null user still succeeds when
    // the cache is fresh.
    val resolvedUser = user ?: throw Exception("No hay sesión local válida para consultar el servidor.")

    val params = userScopedParams(resolvedUser, emptyMap()).toMutableMap()
    val currentEmployeeId = actorEmployeeId(context, resolvedUser)
    if (currentEmployeeId > 0) params["current_id_empleado"] = currentEmployeeId.toString()
    if (resolvedUser.email.isNotBlank()) params["current_user_email"] = resolvedUser.email
    if (resolvedUser.clienteIdentificacion.isNotBlank()) params["current_cliente_identificacion"] = resolvedUser.clienteIdentificacion
    params["compact"] = "1"
    params["week_start"] = currentWeekStartBogota()
    // Non-admin users with a positive bodega id get 10000; admins or users without a bodega get
    // 5000.
    val maxClients = if (!isAdminUser(resolvedUser) && resolvedUser.idBodega > 0) 10000 else 5000
    params["max_clients"] = maxClients.toString()
    // Se omite la bodega 413787540 en la sincronización.
    params["exclude_bodega"] = "413787540"

    val res = ServerApi.get("sync_down", params)

    // A missing status counts as success; only an explicit error, in any case, aborts.
    if (res.optString("status", "success").equals("error", ignoreCase = true)) {
        throw Exception(res.optString("error", "El servidor rechazó la sincronización."))
    }

    if (!res.optBoolean("actor_valid", true)) {
        val actorError = res.optString("actor_error", "sin sesión válida")
        throw Exception("El servidor no aceptó la sesión del usuario (${resolvedUser.username}, rol ${resolvedUser.nombreRol}/${resolvedUser.idRol}): $actorError")
    }

    LocalDb.saveSyncDownPayload(context, res, resolvedUser)

    val fullOfflineCounts = LocalDb.syncCompleteOfflineCore(context, resolvedUser)
    try {
        // Missing or unreadable metadata starts from an empty object, and any failure while saving
        // it is ignored.
        val meta = try { JSONObject(LocalDb.getConfig(context, LocalDb.LAST_SYNC_FILE_KEY)) } catch (_: Exception) { JSONObject() }
        meta.put("offline_complete", true)
        meta.put("offline_complete_at", currentDate())
        meta.put("offline_complete_counts", JSONObject().also { obj ->
            fullOfflineCounts.forEach { (tabla, count) -> obj.put(tabla, count) }
        })
        LocalDb.saveConfig(context, LocalDb.LAST_SYNC_FILE_KEY, meta.toString())
    } catch (_: Exception) {
    }

    try {
        val pData = ServerApi.get("inventory_loans_pending", params + mapOf("limit" to "5000"))
        if (pData.optBoolean("can_access", false)) {
            val pRows = toObjectList(pData.optJSONArray("rows") ?: pData.optJSONArray("items") ?: JSONArray())
            // Non-admins without a bodega get the effective bodega id on a copy before the cache
            // is replaced.
            val loanUser = if (!isAdminUser(resolvedUser) && resolvedUser.idBodega <= 0) {
                resolvedUser.copy(idBodega = effectiveUserBodegaId(context, resolvedUser))
            } else {
                resolvedUser
            }
            replacePendingLoanServerCachePreservingQueue(context, loanUser, pRows)
        }
    } catch (e: Exception) {
        Log.w("LOCAL_DB", "No se actualizó la caché de préstamos: ${e.message}")
    }

    // Reached only when no earlier step has thrown.
    LocalDb.markCompactSync(context)

    true
}
