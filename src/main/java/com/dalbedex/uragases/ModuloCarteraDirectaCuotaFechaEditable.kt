/*
 * Keeps the due dates the user has edited for a credit's cuotas. They are held in a process-wide
 * map keyed by id_cartera and mirrored as a JSON array in a Compose state. Reads look in that
 * state's JSON first, then in the map, and fall back to the cuota's stored due date. Writes
 * replace the cuota's entry and update both stores.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

// Fechas de cuota editadas y aún no enviadas, por id_cartera, mientras la app está abierta.
private val cuotasFechasEditadasPorCartera = ConcurrentHashMap<String, List<JSONObject>>()

/** The edited due dates of credit c, as {id_asociacion, fecha_vencimiento} rows. */
fun loadCuotasFechasEditadas(c: JSONObject): List<JSONObject> =
    cuotasFechasEditadasPorCartera[safeString(c, "id_cartera")].orEmpty()

/** The date the cuota's field shows: its edited date, else its stored due date. */
fun moduloCarteraDirectaCuotaFechaEditable(json: MutableState<String>, c: JSONObject, cuota: JSONObject): String {
    // The state's JSON comes first in the combined list, so its entry wins over the map's. A blank
    // state is read as an empty array.
    val editadas = JSONArray(json.value.ifBlank { "[]" }).toObjectList() + loadCuotasFechasEditadas(c)
    // The entry is matched by id_asociacion. Without a match, only the first ten characters of the
    // stored due date are returned.
    return editadas.firstOrNull { safeString(it, "id_asociacion") == safeString(cuota, "id_asociacion") }
        ?.let { safeString(it, "fecha_vencimiento") }
        ?: safeString(cuota, "fecha_vencimiento").take(10)
}

/** Records nuevaFecha as the cuota's edited date, replacing an earlier edit of the same cuota. */
fun moduloCarteraDirectaSetCuotaFechaEditable(json: MutableState<String>, c: JSONObject, cuota: JSONObject, nuevaFecha: String) {
    // The new list is built from the map rather than from the state's JSON, and other cuotas'
    // entries are kept.
    val next = loadCuotasFechasEditadas(c).filterNot {
        safeString(it, "id_asociacion") == safeString(cuota, "id_asociacion")
    } + JSONObject().apply {
        put("id_asociacion", safeString(cuota, "id_asociacion"))
        put("fecha_vencimiento", nuevaFecha)
    }
    // The map and the state are written together, so both hold the same list for this credit.
    cuotasFechasEditadasPorCartera[safeString(c, "id_cartera")] = next
    json.value = JSONArray(next).toString()
}
