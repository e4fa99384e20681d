/*
 * Chains comparators for JSONObject: the wrapped comparator decides first, and only a tie falls
 * back to comparing id_abono.
 */
package com.dalbedex.uragases

import org.json.JSONObject

private class AbonoIdDescendingThenBy(
    private val previous: Comparator<JSONObject>
) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare

        val idA = safeString(a, "id_abono")
        val idB = safeString(b, "id_abono")
        // The arguments are swapped, so the larger id_abono sorts first.
        return compareValues(idB, idA)
    }
}
