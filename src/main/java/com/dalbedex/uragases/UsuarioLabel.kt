/*
 * Stateless label function that delegates to the record's usuarioLabel extension.
 */
package com.dalbedex.uragases

import org.json.JSONObject

object UsuarioLabel : (JSONObject) -> String {
    override fun invoke(it: JSONObject): String = it.usuarioLabel()
}
