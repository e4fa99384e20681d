/*
 * Singleton labeler for bodega rows, passable wherever a (JSONObject) -> String function is
 * expected.
 */
package com.dalbedex.uragases

import org.json.JSONObject

internal object BodegaLabel : (JSONObject) -> String {
        /**
         * Label text comes entirely from bodegaLabel for the given object.
         */
        override fun invoke(it: JSONObject) = bodegaLabel(it)
}
