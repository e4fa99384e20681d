/*
 * Normalizes payment-method text to one stored spelling, and decides from that spelling or from a
 * flag whether a method or an abono counts as AJUSTES A FAVOR.
 */
package com.dalbedex.uragases

import java.util.Locale
import org.json.JSONObject

/** The payment method as stored: upper case, blank as EFECTIVO, every "a favor" spelling as AJUSTES A FAVOR. */
fun metodoPagoAbonoNormalizado(metodo: String): String {
    // The text is trimmed, upper-cased with Locale.ROOT, and each run of whitespace becomes one
    // space. For example, " saldo  a favor " becomes "SALDO A FAVOR".
    val m = metodo.trim().uppercase(Locale.ROOT).replace(Regex("\\s+"), " ")
    return when {
        // The blank check comes first, so an empty or all-space method is EFECTIVO and never
        // reaches the FAVOR test.
        m.isBlank() -> "EFECTIVO"
        // This matches any text containing FAVOR, so "SALDO A FAVOR" also maps to "AJUSTES A
        // FAVOR".
        m.contains("FAVOR") -> "AJUSTES A FAVOR"
        else -> m
    }
}

fun isSaldoFavorMetodo(metodo: String): Boolean = metodoPagoAbonoNormalizado(metodo) == "AJUSTES A FAVOR"

/** An abono is an AJUSTES A FAVOR when flagged so or when its method is one. */
fun abonoEsAjusteFavor(abono: JSONObject): Boolean =
    safeString(abono, "es_ajuste_favor") in setOf("1", "true") || isSaldoFavorMetodo(safeString(abono, "metodo_pago"))
