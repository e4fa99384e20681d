/*
 * Stateless label function that delegates to the record's marcaLabel extension.
 */
package com.dalbedex.uragases

import org.json.JSONObject

object MarcaLabel : (JSONObject) -> String {
    override fun invoke(it: JSONObject): String = it.marcaLabel()
}
