package com.dalbedex.uragases

import java.util.Comparator

import org.json.JSONObject

/**
 * Falls back to descending id_abono only when previous ties. Both items are cast to JSONObject.
 */
private class AbonoIdDescendingThenBy<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare

        val idA = safeString((a as JSONObject), "id_abono")
        val idB = safeString((b as JSONObject), "id_abono")
        // b is compared before a, so the larger id_abono comes first.
        return compareValues(idB, idA)
    }
}
