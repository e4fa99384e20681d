/*
 * Helpers for the sale form plus the builder of the JSON payload a sale is sent with. The form
 * keeps per-line values as JSON-array text, read and written by jsonLineValues and jsonLineSet.
 * Prices come from precios_zona rows, and credit due dates default to 30-day steps.
 * buildSalePayload keeps only complete lines, computes the total and validates client, lines and
 * cuotas in that order. It then adds the acting user's identity fields.
 */
package com.dalbedex.uragases

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/** The entries of a JSON-array text such as ["1",""]; null or broken text is one empty line. */
fun jsonLineValues(json: String?): List<String> =
    runCatching { JSONArray(json ?: "").let { arr -> (0 until arr.length()).map { arr.optString(it) } } }.getOrDefault(listOf(""))

/** The same JSON-array text with entry i set to value, grown with empty entries when shorter. */
fun jsonLineSet(json: String?, i: Int, value: String): String =
    JSONArray(jsonLineValues(json).toMutableList().apply { while (size <= i) add(""); set(i, value) }).toString()

/** A positive sale id that fits the Int the sale actions carry. */
fun generateSaleId(): Int = (generateId() % Int.MAX_VALUE).toInt()

/** The precios_zona price of a presentación and marca in the bodega, as digits; "" when there is none. */
fun precioZona(precios: List<JSONObject>, idBodega: String, idPresentacion: String, idMarca: String): String =
    precios.firstOrNull {
        // Ids are compared as strings on all three keys; the first matching row wins.
        it.safeString("id_bodega") == idBodega && it.safeString("id_presentacion") == idPresentacion && it.safeString("id_marca") == idMarca
    }?.let { parseMoneyValue(it.safeString("precio")).toLong().toString() }.orEmpty()

/** One due date per cuota, comma separated: those already typed are kept, the others fall 30 days apart from today. */
fun fechasCuotasPorDefecto(numero: Int, actuales: String): String {
    // Dates already typed are kept by position.
    val previas = actuales.split(",").map { it.trim() }
    // The count is clamped to 0..60, so 0 or less gives "". With numero 3 and actuales "X,", cuota
    // 1 keeps "X", and cuotas 2 and 3 get today plus 60 and 90 days.
    return (1..numero.coerceIn(0, 60)).joinToString(",") { k ->
        previas.getOrNull(k - 1)?.takeIf { it.isNotBlank() } ?: bogotaCalendar().apply { add(Calendar.DAY_OF_MONTH, 30 * k) }
            .let { cal -> SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = cal.timeZone }.format(cal.time) }
    }
}

/**
 * The create_sale / attend_pending_order payload. Lines and empties without presentación, marca or
 * cantidad are left out; a missing client, no product line or incomplete cuotas throw the message
 * the form shows.
 */
fun buildSalePayload(
    context: Context,
    user: SessionUser,
    idVenta: Int,
    idCliente: String,
    detalle: List<JSONObject>,
    vaciosRecibidos: List<JSONObject>,
    tipoPago: String,
    montoPagado: String,
    numeroCuotas: String,
    fechasCuotasStr: String,
    firma: String
): JSONObject {
    // A line counts only with a positive presentación, marca and cantidad.
    fun completa(l: JSONObject) = l.optInt("id_presentacion") > 0 && l.optInt("id_marca") > 0 && l.optInt("cantidad") > 0
    val lineas = detalle.filter(::completa)
    // The total is the sum of cantidad times precio; a missing precio counts as 0.
    val total = lineas.sumOf { it.optInt("cantidad") * it.optDouble("precio", 0.0) }
    val credito = tipoPago == "CREDITO"
    val payload = JSONObject()
        .put("id_venta", idVenta)
        .put("fecha_venta", currentDate())
        .put("id_cliente", idCliente)
        .put("id_bodega", effectiveUserBodegaId(context, user))
        .put("id_usuario", user.id)
        .put("tipo_pago", tipoPago)
        .put("total", total)
    // The client is validated before the product check, so a missing client is reported first.
    validateSaleClientForSubmission(context, payload)
    if (lineas.isEmpty()) throw Exception("La venta no tiene productos: elija presentación, marca y cantidad.")
    // Contado sales always carry 0 cuotas and no dates, which also lets the date check below pass.
    val cuotas = if (credito) numeroCuotas.toSafeInt() else 0
    val fechas = if (credito) fechasCuotasStr.split(",").map { it.trim() }.filter { it.isNotBlank() } else emptyList()
    if (credito && cuotas < 1) throw Exception("Indique el número de cuotas del crédito.")
    // For credit the number of dates must equal the cuotas, and each must look like yyyy-MM-dd;
    // only the shape is checked.
    if (fechas.size != cuotas || fechas.any { !Regex("\\d{4}-\\d{2}-\\d{2}").matches(it) }) throw Exception("Indique la fecha de cada cuota (AAAA-MM-DD).")
    // A blank amount means nothing paid on credit and the full total on contado.
    payload.put("monto_pagado", if (montoPagado.isBlank()) (if (credito) 0.0 else total) else parseMoneyValue(montoPagado))
        .put("numero_cuotas", cuotas)
        .put("fechas_cuotas", JSONArray(fechas))
        .put("detalle", JSONArray(lineas))
        .put("vacios_recibidos", JSONArray(vaciosRecibidos.filter(::completa)))
        .put("firma_base64", firma)
        .put("current_user_id", user.id)
        .put("current_id_rol", user.idRol)
        .put("current_nombre_rol", user.nombreRol)
        .put("current_id_bodega", user.idBodega)
    // Login and email are added only when present.
    if (user.username.isNotBlank()) payload.put("current_user_login", user.username)
    if (user.email.isNotBlank()) payload.put("current_user_email", user.email)
    return payload
}
