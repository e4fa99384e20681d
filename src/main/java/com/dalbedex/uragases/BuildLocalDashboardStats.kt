/*
 * Computes the dashboard's daily figures and the inventory summary from local tables alone, so
 * they work offline. Every table is first narrowed by filterByUserScope and then, through
 * inBodega, to one bodega, with 0 meaning all. Sales and collections are further limited to the
 * chosen day and, for some users, to their own records. The results are a JSONObject with the keys
 * the dashboard reads and a sorted list of InventorySummaryLine.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Zero or a negative bodega keeps every row; otherwise the row's id_bodega must parse to the same
 * number.
 */
private fun JSONObject.inBodega(bodega: Int) = bodega <= 0 || safeString(this, "id_bodega").toIntOrNull() == bodega

private fun scopedRows(context: Context, user: SessionUser, table: String, bodega: Int) =
    filterByUserScope(table, localRows(context, table), user, context).filter { it.inBodega(bodega) }

/** The day's figures (dayKey, yyyy-MM-dd) from the local tables, for one bodega or all (bodega 0). */
suspend fun buildLocalDashboardStats(bodega: Int, context: Context, user: SessionUser, dayKey: MutableState<String>): JSONObject {
    val day = dayKey.value
    val ownOnly = dashboardUsesOnlyOwnDailySalesAndCollections(user)
    val ventasDia = scopedRows(context, user, "ventas", bodega).filter {
        // Only the first ten characters of the date are compared with the day key, so any time
        // part is ignored.
        safeString(it, "fecha_venta").take(10) == day && (!ownOnly || safeString(it, "id_usuario").toIntOrNull() == user.id)
    }
    // The text is normalised, so "CRÉDITO" and "Credito" both count as credit; every other payment
    // type counts as contado.
    val (ventasCredito, ventasContado) = ventasDia.partition { safeString(it, "tipo_pago").dropdownSearchKey().contains("credito") }
    val idsVentaDia = ventasDia.map { safeString(it, "id_venta") }.toSet()
    // Cartera is scoped to the user but not to the bodega, since credits are matched by id below.
    val cartera = filterByUserScope("cartera", localRows(context, "cartera"), user, context)
    val carteraDeBodega = cartera.filter { it.inBodega(bodega) }.map { safeString(it, "id_cartera") }.toSet()
    val cobros = filterByUserScope("abonos", localRows(context, "abonos"), user, context).filter { abono ->
        // An abono without a bodega belongs to the bodega of its credit.
        safeString(abono, "fecha").take(10) == day && !abonoEsAjusteFavor(abono) &&
            (abono.inBodega(bodega) || safeString(abono, "id_cartera") in carteraDeBodega) &&
            (!ownOnly || safeString(abono, "id_usuario_recibe").ifBlank { safeString(abono, "id_usuario") }.toIntOrNull() == user.id)
    }
    // Only credits of the bodega with a positive remaining balance count as active.
    val creditosActivos = cartera.filter { safeString(it, "id_cartera") in carteraDeBodega && it.optDouble("saldo_restante", 0.0) > 0.0 }
    // Bodega 0 here, because detail rows are already tied by id_venta to the day's bodega-filtered
    // sales.
    fun cilindros(table: String) = scopedRows(context, user, table, 0)
        .filter { safeString(it, "id_venta") in idsVentaDia }.sumOf { it.optInt("cantidad", 0) }
    return JSONObject().apply {
        // ventas_dia holds contado totals only; credit sales go to ventas_credito_dia.
        put("ventas_dia", ventasContado.sumOf { it.optDouble("total", 0.0) })
        put("ventas_credito_dia", ventasCredito.sumOf { it.optDouble("total", 0.0) })
        put("cobros_dia", cobros.sumOf { it.optDouble("monto", 0.0) })
        put("creditos_activos", creditosActivos.size)
        put("deuda_activa", creditosActivos.sumOf { it.optDouble("saldo_restante", 0.0) })
        put("pedidos_pendientes", scopedRows(context, user, "pedidos_pendientes", bodega).size)
        put("cilindros_salieron_hoy", cilindros("ventas_detalle"))
        put("cilindros_entraron_hoy", cilindros("ventas_vacios_recibidos"))
        put("dashboard_date", day)
    }
}

/** Stock of inventario_actual per bodega, presentación and marca, full and empty cylinders apart. */
fun inventorySummaryLines(context: Context, user: SessionUser, bodega: Int): List<InventorySummaryLine> =
    scopedRows(context, user, "inventario_actual", bodega)
        .groupBy { Triple(safeString(it, "id_bodega"), safeString(it, "id_presentacion"), safeString(it, "id_marca")) }
        .map { (key, rows) ->
            fun cantidad(estado: String) = rows.filter { estadoCilindroLabel(safeString(it, "estado_cilindro")) == estado }.sumOf { it.optInt("cantidad", 0) }
            // A presentación or marca missing from the local tables is shown by its raw id.
            InventorySummaryLine(
                idBodega = key.first,
                bodega = bodegaNameById(context, key.first.toSafeInt()),
                idPresentacion = key.second,
                presentacion = localRowById(context, "presentaciones_cilindros", "id_presentacion", key.second)?.presentacionLabel() ?: key.second,
                idMarca = key.third,
                marca = localRowById(context, "marcas", "id_marca", key.third)?.marcaLabel() ?: key.third,
                llenas = cantidad("Lleno"),
                vacias = cantidad("Vacio")
            )
        }
        .sortedWith(compareBy({ it.bodega }, { it.presentacion }, { it.marca }))
