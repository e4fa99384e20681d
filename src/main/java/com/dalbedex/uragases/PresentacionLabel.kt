/*
 * Stateless label function that delegates to the record's presentacionLabel extension.
 */
package com.dalbedex.uragases

import org.json.JSONObject

object PresentacionLabel : (JSONObject) -> String {
    override fun invoke(it: JSONObject): String = it.presentacionLabel()
}
