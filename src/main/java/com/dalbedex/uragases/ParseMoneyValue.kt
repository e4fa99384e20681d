/*
 * Converts typed peso amounts to doubles and doubles back to a display string with dot grouping.
 */
package com.dalbedex.uragases

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Reads "$ 1.234.567", "15000.75" and "15.000,5": a comma is the decimal mark, dots group thousands unless one dot ends in 1-2 digits. */
fun parseMoneyValue(value: String): Double {
    var clean = value.replace("$", "").replace("COP", "", ignoreCase = true).replace(" ", "").replace("\u00A0", "").trim()
    if (clean.isBlank()) return 0.0
    clean = when {
        clean.contains(',') -> clean.replace(".", "").replace(',', '.')
        // For example "15000.75" stays as it is, while "1.500" ends in three digits and becomes
        // 1500.
        clean.count { it == '.' } == 1 && clean.substringAfter('.').length in 1..2 -> clean
        else -> clean.replace(".", "")
    }
    // Text that still fails to parse gives 0.0 rather than an error.
    return clean.toDoubleOrNull() ?: 0.0
}

/** Writes "$ 1.234.567" (pesos, no decimals). */
fun formatCOP(value: Double): String {
    val symbols = DecimalFormatSymbols(Locale.US).apply { groupingSeparator = '.' }
    // The value is rounded first, so 1500.6 shows as "$ 1.501".
    return "$ " + DecimalFormat("#,##0", symbols).format(Math.round(value))
}
