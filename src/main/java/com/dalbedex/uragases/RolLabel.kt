/*
 * Builds a display label for a role from its JSON object.
 */
package com.dalbedex.uragases

import org.json.JSONObject

internal object RolLabel : (JSONObject) -> String {
        /**
         * A blank "Rol" value falls back to "Rol " plus the "id_rol" value.
         */
        override fun invoke(it: JSONObject) =
                safeString(it, "Rol").ifBlank { "Rol ${safeString(it, "id_rol")}" }
}
