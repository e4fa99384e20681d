/*
 * Builds a cartera record's display label from the client list, reading the state at each call so
 * the latest list is used.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class CarteraLabel(private val clientesLookup: MutableState<List<JSONObject>>) : (JSONObject) -> String {
    override fun invoke(it: JSONObject): String = it.carteraLabel(clientesLookup.value)
}
