package com.dalbedex.uragases

import java.util.Comparator

import org.json.JSONObject

internal class CreditoFechaVencimientoComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Ascending by fecha_vencimiento, so the earliest due date comes first. Items must be
        // JSONObject.
        return compareValues(
            safeString(a as JSONObject, "fecha_vencimiento"),
            safeString(b as JSONObject, "fecha_vencimiento")
        )
    }
}
