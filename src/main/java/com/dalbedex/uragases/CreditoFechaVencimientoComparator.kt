/*
 * Sorts credit records by fecha_vencimiento in ascending order, so the smallest due date value
 * comes first.
 */
package com.dalbedex.uragases

import org.json.JSONObject

internal class CreditoFechaVencimientoComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        return compareValues(
            safeString(a, "fecha_vencimiento"),
            safeString(b, "fecha_vencimiento")
        )
    }
}
