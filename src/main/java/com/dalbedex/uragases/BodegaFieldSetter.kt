/*
 * Selection callback that stores a chosen bodega's id_bodega under a fixed key of a form state
 * map. It can be passed wherever a (JSONObject) -> Unit handler is expected.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class BodegaFieldSetter(
    private val formState: MutableState<Map<String, String>>,
    private val field: String
) : (JSONObject) -> Unit {
    override fun invoke(b: JSONObject) {
    val form = formState.value.toMutableMap()
    // Only id_bodega is stored, not the whole object, in a fresh copied map.
    form[field] = safeString(b, "id_bodega")
    formState.value = form
    }
}
