/*
 * Blocks duplicate write submissions by reducing an action and its JSON payload to a key that
 * ignores volatile fields such as ids, dates and base64 attachments. A caller gets a key from
 * acquire, or null if an equal submission is running or was released within the duplicate window.
 * The caller must pass that key to release afterwards, or the key stays in flight and blocks later
 * submissions.
 */
package com.dalbedex.uragases

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

internal object AppWriteActionGuard {
    /**
     * Elapsed-realtime milliseconds, so a key released at t=10_000 is refused until t=11_800.
     */
    private const val DUPLICATE_WINDOW_MS = 1_800L

    /**
     * Keys acquired but not yet released.
     */
    private val inFlight = ConcurrentHashMap.newKeySet<String>()
    /**
     * Maps each key to the time of its last release.
     */
    private val recentlyFinished = ConcurrentHashMap<String, Long>()

    // Payload fields that change between otherwise identical submissions and are ignored for deduplication.
    private fun excludedKeys(action: String): Set<String> {
        val common = mutableSetOf(
            "client_sync_id",
            "client_operation_id",
            "sync_id",
            "soporte_base64",
            "soporte_imagen_base64",
            "soporte_documento_base64",
            "documento_soporte_base64",
            "support_base64",
            "firma_base64",
            "firma_digital"
        )
        when (action) {
            "attend_pending_order", "create_sale" -> {
                common.add("id_venta")
                common.add("fecha_venta")
            }
            "create_payment" -> {
                common.add("id_abono")
                common.add("fecha")
                common.add("fecha_actualizacion")
            }
            "save_liquidation" -> {
                common.add("id_liquidacion")
                common.add("grupo_liquidacion")
                common.add("fecha_liquidacion")
            }
            "create_order" -> {
                common.add("id_pedido")
                common.add("fecha_hora")
                common.add("fecha_solicitud")
            }
            "create_client" -> common.add("id_cliente")
            "register_client" -> common.add("id_cliente")
            "save_expense" -> {
                common.add("id_gasto")
                common.add("created_at")
            }
            "inventory_move" -> {
                common.add("codigo_operacion")
                common.add("fecha")
            }
        }
        return common
    }

    /**
     * Sorts object keys and drops excluded names at every nesting level, so {"b":1,"a":2} and
     * {"a":2,"b":1} yield identical text.
     */
    private fun canonical(value: Any?, excluded: Set<String>): String =
        when (value) {
            null, JSONObject.NULL -> "null"
            is JSONObject -> value.keys().asSequence().toList().sorted()
                .filterNot(excluded::contains)
                .joinToString(prefix = "{", postfix = "}") { key ->
                    "${JSONObject.quote(key)}:${canonical(value.opt(key), excluded)}"
                }
            is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]") { index ->
                canonical(value.opt(index), excluded)
            }
            is String -> JSONObject.quote(value)
            is Number, is Boolean -> value.toString()
            else -> JSONObject.quote(value.toString())
        }

    private fun key(action: String, payload: JSONObject): String {
        val canonicalPayload = canonical(payload, excludedKeys(action))
        // An empty payload canonicalizes to "{}", giving action|2|hash.
        return "$action|${canonicalPayload.length}|${canonicalPayload.hashCode()}"
    }

    // Returns null when the same action is already running or finished moments ago.
    @Synchronized
    fun acquire(action: String, payload: JSONObject): String? {
        val actionKey = key(action, payload)
        val now = SystemClock.elapsedRealtime()
        // Only releases younger than the window refuse the call; older entries stay in the map
        // until pruned.
        recentlyFinished[actionKey]?.let { finishedAt ->
            if (now - finishedAt < DUPLICATE_WINDOW_MS) return null
        }
        // add returns false when the key is already held.
        if (!inFlight.add(actionKey)) return null
        // Prunes entries older than 60 seconds only once the map exceeds 512; remove(key, value)
        // skips entries updated meanwhile.
        if (recentlyFinished.size > 512) {
            recentlyFinished.entries
                .filter { now - it.value > 60_000L }
                .forEach { recentlyFinished.remove(it.key, it.value) }
        }
        return actionKey
    }

    @Synchronized
    fun release(key: String) {
        inFlight.remove(key)
        // Starting the window here also refuses an identical retry right after a failed write.
        recentlyFinished[key] = SystemClock.elapsedRealtime()
    }
}
