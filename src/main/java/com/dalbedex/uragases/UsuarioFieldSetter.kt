/*
 * Copies the ID value of a picked JSON row into one field of a form's string map, and assigns a
 * fresh map so the MutableState sees a changed value.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class UsuarioFieldSetter(private val formState: MutableState<Map<String, String>>, private val field: String) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        val map = formState.value.toMutableMap()
        // Reads the upper-case "ID" key, unlike the other setters, which read named id keys.
        map[field] = it.safeString("ID")
        formState.value = map
    }
}
