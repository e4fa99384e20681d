/*
 * Cleans form text before saving: whitespace is collapsed and the text is upper-cased unless its
 * field must stay as typed, and cylinder states are mapped onto two fixed labels.
 */
package com.dalbedex.uragases

import java.util.Locale

/** Fields whose form text is money and is sent as a number. */
val moneyFieldNames: Set<String> = setOf("precio", "precio_especial", "limite_credito", "total", "monto", "monto_pagado", "saldo_restante", "valor")

/**
 * Keys beginning with "id_" are kept as typed as well, so ids are never upper-cased.
 */
private val keepAsTypedFields = setOf("correo", "user_email", "user_pass", "user_login", "email", "soporte_url")

/** Trimmed text with single spaces; names and places in upper case, logins, mails and passwords as typed. */
fun normalizeTextForSave(key: String, value: String): String {
    // For example "  san   juan " becomes "san juan"; tabs and newlines count as whitespace too.
    val clean = value.trim().replace(Regex("\\s+"), " ")
    return if (key in keepAsTypedFields || key.startsWith("id_")) clean else clean.uppercase(Locale.ROOT)
}

/** Cylinder states are kept as "Lleno" or "Vacio". */
fun estadoCilindroLabel(value: String): String {
    val key = value.trim().dropdownSearchKey()
    // Matching is by prefix; any other value comes back trimmed but otherwise unchanged.
    return when {
        key.startsWith("llen") -> "Lleno"
        key.startsWith("vac") -> "Vacio"
        else -> value.trim()
    }
}
