/*
 * Builds JSON cuota rows from a credit's own fields, reading its sale only for the count; each
 * row's id_asociacion joins id_cartera and the cuota number.
 */
package com.dalbedex.uragases

import org.json.JSONObject

/**
 * Cuotas for a credit that has no cartera_cuotas rows: its total split into numero_cuotas equal
 * cuotas (the credit's, else its sale's, at least one), all due on the credit's due date, with
 * what was already paid taken from the first ones. They carry no id_cuota.
 */
fun cuotasVirtualesDeCredito(
    cuotasByCartera: Map<String, List<JSONObject>>,
    cuotasByVenta: Map<String, List<JSONObject>>,
    ventasById: Map<String, JSONObject>,
    credito: JSONObject
): List<JSONObject> {
    val idCartera = safeString(credito, "id_cartera")
    val venta = ventasById[safeString(credito, "id_venta")]
    // Example: a credit numero_cuotas of 0 and a sale numero_cuotas of 3 gives 3; both missing or
    // zero gives 1, so the division below never uses zero.
    val numero = safeString(credito, "numero_cuotas").toSafeInt()
        .takeIf { it > 0 } ?: venta?.let { safeString(it, "numero_cuotas").toSafeInt() }?.takeIf { it > 0 } ?: 1
    val total = parseMoneyValue(safeString(credito, "total"))
    val saldo = parseMoneyValue(safeString(credito, "saldo_restante"))
    // A saldo above the total counts as nothing paid.
    var pagado = (total - saldo).coerceAtLeast(0.0)
    val monto = total / numero
    return (1..numero).map { n ->
        val aplicado = pagado.coerceAtMost(monto)
        pagado -= aplicado
        JSONObject().apply {
            put("id_asociacion", "$idCartera-$n")
            put("id_cartera", idCartera)
            put("id_venta", safeString(credito, "id_venta"))
            put("numero_cuota", n)
            put("fecha_vencimiento", safeString(credito, "fecha_vencimiento").take(10))
            put("monto", monto)
            put("saldo_cuota", monto - aplicado)
        }
    }
}
