/*
 * Stores a picked record's id_empleado as the value of one form field, kept in a Compose state
 * map.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class EmpleadoFieldSetter(private val formState: MutableState<Map<String, String>>, private val field: String) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        // The held map is read-only, so a copy is edited and reassigned as the new state value.
        val map = formState.value.toMutableMap()
        map[field] = it.safeString("id_empleado")
        formState.value = map
    }
}
