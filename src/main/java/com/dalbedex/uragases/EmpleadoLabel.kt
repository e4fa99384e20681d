/*
 * Stateless label function that delegates to the record's empleadoLabel extension.
 */
package com.dalbedex.uragases

import org.json.JSONObject

object EmpleadoLabel : (JSONObject) -> String {
    override fun invoke(it: JSONObject): String = it.empleadoLabel()
}
