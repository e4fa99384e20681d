package com.dalbedex.uragases

import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/**
 * Each cuotasHoy entry holds two JSON rows: the credit and its cuota due today.
 */
internal data class CarteraDerivedRows(
    val ajustesFavor: List<JSONObject>,
    val activosBase: List<JSONObject>,
    val activosFiltrados: List<JSONObject>,
    val pedidosFiltrados: List<JSONObject>,
    val cuotasHoy: List<Pair<JSONObject, JSONObject>>,
    val masDeUnMes: List<JSONObject>,
    val vencidos: List<JSONObject>,
    val porCobrar: List<JSONObject>,
    val comprasHistorial: List<JSONObject>,
    val totalDeuda: Double,
    val cobrosHoy: Double,
    val ventasContadoMixtoHoy: Double,
    val ventasCreditoHoy: Double,
    val pedidosPendientes: Int,
    val creditoGenerado: Double,
    val totalRecaudado: Double,
    val vendidoTotal: Double,
)

/**
 * What the screen lists and sums. Credits with a balance, earliest due first, split into overdue
 * (vencidos, of which masDeUnMes are over 30 days late) and not yet due (porCobrar); the client filter
 * (blank = all) narrows credits, ajustes, pedidos and the purchase history (shown only for one
 * client). The day's figures cover the whole scope, only the user's own sales and collections
 * when the dashboard rule says so; an ajuste a favor is no collection.
 */
internal fun carteraDerivedRows(
    scoped: CarteraScopedRows,
    cuotasByCartera: Map<String, List<JSONObject>>,
    cuotasByVenta: Map<String, List<JSONObject>>,
    ventasById: Map<String, JSONObject>,
    clienteFiltro: String,
    user: SessionUser,
    hoy: String
): CarteraDerivedRows {
    fun delCliente(row: JSONObject) = clienteFiltro.isBlank() || safeString(row, "id_cliente") == clienteFiltro
    fun dinero(row: JSONObject, key: String) = parseMoneyValue(safeString(row, key))
    fun vence(row: JSONObject) = safeString(row, "fecha_vencimiento").take(10)
    val hace30 = String.format(Locale.US, "%tF", bogotaCalendar().apply { add(Calendar.DAY_OF_MONTH, -30) })
    val propios = dashboardUsesOnlyOwnDailySalesAndCollections(user)
    val creditosCliente = scoped.cartera.filter(::delCliente)
    val idsCreditosCliente = creditosCliente.map { safeString(it, "id_cartera") }.toSet()
    val activosBase = scoped.cartera.filter { dinero(it, "saldo_restante") > 0.0 }.sortedWith(CreditoFechaVencimientoComparator())
    val activosFiltrados = activosBase.filter(::delCliente)
    val masDeUnMes = activosFiltrados.filter { vence(it).isNotBlank() && vence(it) < hace30 }
    val vencidos = activosFiltrados.filter { vence(it).isNotBlank() && vence(it) < hoy }
    val pedidosFiltrados = scoped.pedidos.filter(::delCliente)
    val ventasHoy = scoped.ventas.filter {
        compareDateOnly(safeString(it, "fecha_venta"), hoy) == 0 && (!propios || safeString(it, "id_usuario").toIntOrNull() == user.id)
    }
    val cobrosHoy = scoped.abonos.filter {
        !abonoEsAjusteFavor(it) && compareDateOnly(safeString(it, "fecha"), hoy) == 0 &&
            (!propios || safeString(it, "id_usuario_recibe").ifBlank { safeString(it, "id_usuario") }.toIntOrNull() == user.id)
    }
    val ventasCliente = scoped.ventas.filter(::delCliente)
    return CarteraDerivedRows(
        ajustesFavor = scoped.abonos.filter { abonoEsAjusteFavor(it) && safeString(it, "id_cartera") in idsCreditosCliente }
            .sortedWith(FechaDescComparator()),
        activosBase = activosBase,
        activosFiltrados = activosFiltrados,
        pedidosFiltrados = pedidosFiltrados,
        cuotasHoy = activosFiltrados.flatMap { c ->
            cuotasDeCredito(c, cuotasByCartera, cuotasByVenta, ventasById)
                .filter { compareDateOnly(vence(it), hoy) == 0 && dinero(it, "saldo_cuota") > 0.0 }
                .map { c to it }
        },
        masDeUnMes = masDeUnMes,
        vencidos = vencidos,
        porCobrar = activosFiltrados - vencidos.toSet(),
        comprasHistorial = if (clienteFiltro.isBlank()) emptyList() else ventasCliente.sortedByDescending { safeString(it, "fecha_venta") },
        totalDeuda = activosFiltrados.sumOf { dinero(it, "saldo_restante") },
        cobrosHoy = cobrosHoy.sumOf { dinero(it, "monto") },
        ventasContadoMixtoHoy = ventasHoy.filterNot { safeString(it, "tipo_pago").equals("CREDITO", true) }.sumOf { dinero(it, "total") },
        ventasCreditoHoy = ventasHoy.filter { safeString(it, "tipo_pago").equals("CREDITO", true) }.sumOf { dinero(it, "total") },
        pedidosPendientes = pedidosFiltrados.size,
        creditoGenerado = creditosCliente.sumOf { dinero(it, "total") },
        totalRecaudado = scoped.abonos.filter { !abonoEsAjusteFavor(it) && safeString(it, "id_cartera") in idsCreditosCliente }.sumOf { dinero(it, "monto") },
        vendidoTotal = ventasCliente.sumOf { dinero(it, "total") },
    )
}
