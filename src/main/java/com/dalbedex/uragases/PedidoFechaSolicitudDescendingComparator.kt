package com.dalbedex.uragases

import java.util.Comparator

import org.json.JSONObject

class PedidoFechaSolicitudDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // b is compared before a, so the latest fecha_solicitud comes first.
        return compareValues(
            safeString(b as JSONObject, "fecha_solicitud"),
            safeString(a as JSONObject, "fecha_solicitud")
        )
    }
}
