/*
 * Orders pedidos newest first. It swaps the arguments so the larger fecha_solicitud value sorts
 * ahead.
 */
package com.dalbedex.uragases

import org.json.JSONObject

class PedidoFechaSolicitudDescendingComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        return compareValues(
            safeString(b, "fecha_solicitud"),
            safeString(a, "fecha_solicitud")
        )
    }
}
