/*
 * Orders JSON rows by their fecha string, descending, by passing b before a to compareValues.
 */
package com.dalbedex.uragases

import org.json.JSONObject

class FechaDescComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        return compareValues(safeString(b, "fecha"), safeString(a, "fecha"))
    }
}
