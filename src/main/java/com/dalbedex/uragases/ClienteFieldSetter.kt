/*
 * Callback for picking a client: it moves that client to the head of the shared lookup list and
 * writes its id_cliente into the form under the given field.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ClienteFieldSetter(
    private val clientesLookup: MutableState<List<JSONObject>>,
    private val formState: MutableState<Map<String, String>>,
    private val field: String
) : (JSONObject) -> Unit {
    override fun invoke(c: JSONObject) {
    // Put the chosen client first and drop duplicates by id
    val merged = (listOf(c) + clientesLookup.value)
            .distinctBy { safeString(it, "id_cliente") }
    // distinctBy keeps the first match, so c replaces any older entry sharing its id.
    clientesLookup.value = merged
    val form = formState.value.toMutableMap()
    // The form holds only the client's id, not the object itself.
    form[field] = safeString(c, "id_cliente")
    // A fresh map is assigned so the state change is observed.
    formState.value = form
    }
}
