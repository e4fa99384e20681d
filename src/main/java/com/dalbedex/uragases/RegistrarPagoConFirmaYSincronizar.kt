/*
 * Builds server payloads stamped with the acting user's id, role and effective bodega. The direct
 * payment path refuses to start while an identical action and payload are still held by
 * AppWriteActionGuard. It then posts the payment and passes both the payload and the server's
 * reply to applyPaymentToLocalCache. The outbox path stores a copy of the payload as a queued
 * action for later sending.
 */
package com.dalbedex.uragases

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mutates and returns the same object. The bodega comes from effectiveUserBodegaId, not directly
 * from user.idBodega.
 */
private fun putActor(context: Context, user: SessionUser, payload: JSONObject): JSONObject = payload.apply {
    put("current_user_id", user.id)
    put("current_id_rol", user.idRol)
    put("current_nombre_rol", user.nombreRol)
    put("current_id_bodega", effectiveUserBodegaId(context, user))
}

/**
 * Pays the preferred cuota of the credit on the server now (all of it when montoPreferido is 0),
 * with the edited due dates, and puts the credit, cuotas and abono the server returns into the
 * local cache.
 */
suspend fun registrarPagoConFirmaYSincronizar(
    context: Context,
    user: SessionUser,
    credito: JSONObject,
    numeroCuotaPreferido: Int,
    montoPreferido: Double,
    fechasEditadas: List<JSONObject>
): Result<JSONObject> = withContext(Dispatchers.IO) {
    runCatching {
        val action = "REGISTRAR_PAGO_CUOTA_CON_FIRMA"
        val payload = putActor(context, user, JSONObject().apply {
            put("id_cartera", safeString(credito, "id_cartera"))
            put("credito", credito)
            put("numero_cuota", numeroCuotaPreferido)
            put("monto_pagado", montoPreferido)
            // Zero or a negative amount marks the payment as complete; for example, 0.0 sends
            // pago_completo true.
            put("pago_completo", montoPreferido <= 0.0)
            put("fechasEditadas", JSONArray(fechasEditadas))
        })
        // A null key means the same action and payload are already running. The thrown message
        // becomes the failed Result through runCatching.
        val key = AppWriteActionGuard.acquire(action, payload)
            ?: throw Exception("La misma operación ya se está procesando. Espere un momento.")
        try {
            ServerApi.post(action, payload).also { applyPaymentToLocalCache(context, payload, it) }
        } finally {
            // Runs even when the post or the cache update throws, so a failed attempt never blocks
            // the next one.
            AppWriteActionGuard.release(key)
        }
    }
}

/**
 * Queues the action with the actor keys, to be sent when the server answers again. List values
 * (the edited dates) are stored as JSON arrays.
 */
fun enqueueOutbox(context: Context, user: SessionUser, tipo: String, payload: JSONObject): Result<String> = runCatching {
    // Copies into a new object so putActor leaves the caller's payload untouched. JSONObject.wrap
    // turns collections into JSONArray and maps into JSONObject.
    val queued = JSONObject().apply { payload.keys().forEach { put(it, JSONObject.wrap(payload.opt(it))) } }
    LocalDb.addAction(context, tipo, putActor(context, user, queued))
}
