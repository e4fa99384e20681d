/*
 * Gathers one credit's cuota rows from maps keyed by its id_cartera or id_venta, and falls back to
 * cuotasVirtualesDeCredito when both lookups come up empty.
 */
package com.dalbedex.uragases

import org.json.JSONObject

fun cuotasDeCredito(credito: JSONObject, cuotasByCartera: Map<String, List<JSONObject>>, cuotasByVenta: Map<String, List<JSONObject>>, ventasById: Map<String, JSONObject>): List<JSONObject> {
    val idCartera = safeString(credito, "id_cartera")
    val idVenta = safeString(credito, "id_venta")
    // A blank id_cartera skips the map lookup, and a missing key gives an empty list the same way.
    val porCartera = (if ((idCartera.isNotBlank())) cuotasByCartera[idCartera] else null) ?: emptyList()
    // Cuotas by cartera first, then by venta; ordered by cuota number and due date
    val result = if (porCartera.isEmpty()) {
        if (idVenta.isBlank()) emptyList() else cuotasByVenta[idVenta] ?: emptyList()
    } else {
        porCartera
    }.asSequence()
        .sortedWith(compareBy<JSONObject> { safeString(it, "numero_cuota").toIntOrNull() ?: 0 }.thenBy { safeString(it, "fecha_vencimiento") })
        .toList()
    return if (result.isNotEmpty()) result else cuotasVirtualesDeCredito(cuotasByCartera, cuotasByVenta, ventasById, credito)
}
