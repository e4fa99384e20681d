/*
 * Picks the abonos of one cartera that abonoEsAjusteFavor accepts. It sorts them by fecha_emision
 * descending and breaks ties on equal dates with id_abono descending.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal fun abonosFavorPorCartera(
    abonosState: MutableState<List<JSONObject>>,
    idCartera: String
): List<JSONObject> {
    // Reads the current list from the state and returns a new list, so the state is not changed.
    return abonosState.value
        .filter { safeString(it, "id_cartera") == idCartera && abonoEsAjusteFavor(it) }
        .sortedWith(
            compareByDescending<JSONObject> { safeString(it, "fecha_emision") }
                .thenByDescending { safeString(it, "id_abono") }
        )
}
