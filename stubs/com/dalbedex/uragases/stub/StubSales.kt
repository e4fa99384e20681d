// Stand-in for the app's backend (api.php): sales and attended orders, credit (cartera, cuotas, abonos) and the summaries.
package com.dalbedex.uragases.stub

import org.json.JSONObject
import java.time.LocalDate
import kotlin.math.floor
import kotlin.math.min

private fun isCredit(v: JSONObject) = "CREDITO" in norm(v.str("tipo_pago"))
private fun firstOf(vararg v: Any?): Any? = v.firstOrNull { s(it).isNotEmpty() && s(it) != "0" }
internal fun validDate(v: String) = v.take(10).takeIf { runCatching { LocalDate.parse(it) }.isSuccess }

internal fun StubServer.checkItem(l: JSONObject) {
    if (find("presentaciones_cilindros", "id_presentacion", l.str("id_presentacion")) == null || find("marcas", "id_marca", l.str("id_marca")) == null)
        fail("Cada línea necesita una presentación y una marca válidas.")
}

internal fun StubServer.createSale(p: JSONObject, attend: Boolean): JSONObject {
    val msg = "Venta registrada."
    find("ventas", "id_venta", p.str("id_venta"))?.let { return ok(msg, "venta" to it, "id_venta" to it.opt("id_venta"), "duplicado" to true) }
    val ped = if (!attend) null else find("pedidos_pendientes", "id_pedido_pen", p.str("id_pedido_pen"))
        ?: fail("El pedido ${p.str("id_pedido_pen")} no existe o ya fue atendido.")
    val idCli = s(firstOf(p.opt("id_cliente"), ped?.opt("id_cliente")))
    val cli = find("clientes", "id_cliente", idCli) ?: fail("El cliente $idCli de la venta no existe en el servidor.", 400,
        "error_code" to "SALE_CLIENT_NOT_FOUND", "missing_dependency" to "clientes")
    val bod = s(firstOf(p.opt("id_bodega"), ped?.opt("id_bodega"), cli.opt("id_bodega")))
    if (find("bodegas", "id_bodega", bod) == null) fail("La bodega de la venta no existe.")
    fun flat(k: String) = firstOf(p.opt(k), ped?.opt(k))
    val lines = objs(p.opt("detalle")).ifEmpty {
        listOf(obj("id_presentacion" to flat("id_presentacion"), "id_marca" to flat("id_marca"), "cantidad" to flat("cantidad"), "precio" to p.opt("precio")))
    }.filter { it.num("cantidad") > 0 }.onEach { checkItem(it) }.ifEmpty { fail("La venta no tiene productos.") }
    val vacios = objs(p.opt("vacios_recibidos")).ifEmpty {
        listOf(obj("cantidad" to firstOf(p.opt("vacios_recibidos"), p.opt("cantidad_vacios")),
            "id_presentacion" to firstOf(p.opt("id_presentacion_recibida"), lines[0].opt("id_presentacion")),
            "id_marca" to firstOf(p.opt("id_marca_recibida"), lines[0].opt("id_marca"))))
    }.filter { it.num("cantidad") > 0 }.onEach { checkItem(it) }
    val total = if (p.num("total") > 0) p.num("total") else lines.sumOf { it.num("cantidad") * it.num("precio") }
    val credito = isCredit(p)
    val pagado = if (p.str("monto_pagado").isNotEmpty()) p.num("monto_pagado") else if (credito) 0.0 else total
    if (pagado < 0 || pagado > total + 0.01) fail("El monto pagado no es válido para el total de la venta.")
    val id = idv(p.str("id_venta").ifEmpty { "V-${nextId("ventas", "id_venta")}" })
    val fecha = p.str("fecha_venta").ifEmpty { now() }
    val usuario = idv(p.str("id_usuario").ifEmpty { p.str("current_user_id") })
    val ids = arrayOf("id_venta" to id, "id_cliente" to idv(idCli), "id_bodega" to idv(bod))
    val venta = add("ventas", obj(*ids, "fecha_venta" to fecha, "tipo_pago" to norm(p.str("tipo_pago")).ifEmpty { "CONTADO" },
        "total" to money(total), "monto_pagado" to money(pagado), "id_usuario" to usuario, "cliente_nombre" to cli.str("nombre"),
        "id_pedido_pen" to ped?.opt("id_pedido_pen")))
    val det = lines.map { l ->
        adjustStock(bod, l.str("id_presentacion"), l.str("id_marca"), "Lleno", -l.int("cantidad"))
        add("ventas_detalle", obj("id_detalle" to nextId("ventas_detalle", "id_detalle"), *ids, "id_presentacion" to idv(l.opt("id_presentacion")),
            "id_marca" to idv(l.opt("id_marca")), "cantidad" to l.int("cantidad"), "precio" to money(l.num("precio")),
            "subtotal" to money(l.num("cantidad") * l.num("precio"))))
    }
    vacios.forEach { v ->
        adjustStock(bod, v.str("id_presentacion"), v.str("id_marca"), "Vacio", v.int("cantidad"))
        add("ventas_vacios_recibidos", obj("id_vacio" to nextId("ventas_vacios_recibidos", "id_vacio"), *ids,
            "id_presentacion" to idv(v.opt("id_presentacion")), "id_marca" to idv(v.opt("id_marca")), "cantidad" to v.int("cantidad")))
    }
    val firma = p.str("firma_base64").ifEmpty { p.str("firma_digital") }
    if (firma.isNotEmpty()) add("ventas_firmas", obj("id_firma" to nextId("ventas_firmas", "id_firma"), *ids, "firma_base64" to firma, "fecha" to now()))
    val out = ok(msg, "venta" to venta, "id_venta" to id, "detalle" to arr(det))
    if (credito && total - pagado > 0.005) {
        val saldo = total - pagado
        val given = p.optJSONArray("fechas_cuotas")?.let { a -> (0 until a.length()).map { a.optJSONObject(it)?.str("fecha_vencimiento") ?: s(a.opt(it)) } }.orEmpty()
        val n = maxOf(1, p.str("numero_cuotas").toIntOrNull() ?: given.size)
        var prev = validDate(fecha)?.let { LocalDate.parse(it) } ?: LocalDate.now(BOG)
        val dates = (0 until n).map { i -> (given.getOrNull(i)?.let(::validDate)?.let { LocalDate.parse(it) } ?: prev.plusDays(30)).also { prev = it }.toString() }
        val idc = nextId("cartera", "id_cartera")
        val cart = add("cartera", obj("id_cartera" to idc, *ids, "cliente_nombre" to cli.str("nombre"), "total" to money(total),
            "abono_inicial" to money(pagado), "saldo_restante" to money(saldo), "numero_cuotas" to n, "fecha_credito" to fecha,
            "fecha_vencimiento" to dates.last(), "estado" to "ACTIVO"))
        val each = floor(saldo / n)
        val cuotas = dates.mapIndexed { i, f ->
            val m = money(if (i == n - 1) saldo - each * (n - 1) else each)
            val idq = nextId("cartera_cuotas", "id_cuota")
            add("cartera_cuotas", obj("id_cuota" to idq, "id_asociacion" to idq, "id_cartera" to idc, *ids, "numero_cuota" to i + 1,
                "fecha_vencimiento" to f, "monto" to m, "saldo_cuota" to m, "estado_cuota" to "PENDIENTE"))
        }
        out.put("cartera", cart).put("cuotas", arr(cuotas))
    }
    if (ped != null) {
        rows("pedidos_pendientes").removeAll { it === ped }
        out.put("entrega", add("pedidos_entregas", obj("id_entrega" to nextId("pedidos_entregas", "id_entrega"), "id_pedido_pen" to ped.opt("id_pedido_pen"),
            *ids, "cantidad" to det.sumOf { it.int("cantidad") }, "fecha_entrega" to now(), "id_usuario_reparte" to usuario, "estado" to "ENTREGADO")))
    }
    return out
}

internal fun StubServer.cuotasOf(idc: String) = rows("cartera_cuotas").filter { it.hasValue(idc, "id_cartera") }
    .sortedWith(compareBy({ it.str("fecha_vencimiento") }, { it.int("numero_cuota") }))

/** Takes monto off the cuotas' saldo_cuota: the chosen cuota first, then the oldest. */
private fun allocate(cuotas: List<JSONObject>, idCuota: String, monto: Double) {
    var rest = monto
    cuotas.sortedBy { if (it.hasValue(idCuota, "id_cuota")) 0 else 1 }.forEach { c ->
        val take = min(rest, c.num("saldo_cuota"))
        c.put("saldo_cuota", money(c.num("saldo_cuota") - take)).put("estado_cuota", if (c.num("saldo_cuota") <= 0.005) "PAGADA" else "PENDIENTE")
        rest -= take
    }
}

/** Rebuilds a credit's balances from its total and all its abonos, replayed in order. */
private fun StubServer.recompute(cart: JSONObject): JSONObject {
    val cuotas = cuotasOf(cart.str("id_cartera")).onEach { it.put("saldo_cuota", it.opt("monto")) }
    val abonos = rows("abonos").filter { it.hasValue(cart.str("id_cartera"), "id_cartera") }
    abonos.forEach { allocate(cuotas, it.str("id_cuota"), it.num("monto")) }
    allocate(cuotas, "", 0.0)
    val saldo = maxOf(0.0, cart.num("total") - cart.num("abono_inicial") - abonos.sumOf { it.num("monto") })
    cart.put("saldo_restante", money(saldo)).put("estado", if (saldo <= 0.005) "PAGADO" else "ACTIVO")
    return ok("", "cartera" to cart, "cuotas" to arr(cuotasOf(cart.str("id_cartera"))))
}

internal fun StubServer.createPayment(p: JSONObject, msg: String? = null): JSONObject {
    find("abonos", "id_abono", p.str("id_abono"))?.let { return recompute(find("cartera", "id_cartera", it.str("id_cartera"))!!).put("message", "Abono ya registrado.").put("abono", it) }
    val cart = find("cartera", "id_cartera", p.str("id_cartera")) ?: fail("El crédito ${p.str("id_cartera")} no existe.")
    val monto = p.num("monto")
    if (monto <= 0) fail("El monto debe ser mayor a cero")
    if (monto > cart.num("saldo_restante") + 0.5) fail("El monto supera el saldo pendiente del crédito (${money(cart.num("saldo_restante"))}).")
    if (p.str("id_cuota").isNotEmpty() && cuotasOf(cart.str("id_cartera")).none { it.hasValue(p.str("id_cuota"), "id_cuota") }) fail("La cuota no pertenece al crédito.")
    val ajuste = "FAVOR" in norm(p.str("metodo_pago"))
    val recibe = p.str("id_usuario_recibe").ifEmpty { p.str("current_user_id") }
    val ab = add("abonos", obj("id_abono" to idv(p.str("id_abono").ifEmpty { nextId("abonos", "id_abono").toString() }),
        "id_cartera" to cart.opt("id_cartera"), "id_cuota" to idv(p.str("id_cuota")), "id_venta" to cart.opt("id_venta"), "id_cliente" to cart.opt("id_cliente"),
        "id_bodega" to cart.opt("id_bodega"), "monto" to money(monto), "metodo_pago" to if (ajuste) "AJUSTES A FAVOR" else norm(p.str("metodo_pago")).ifEmpty { "EFECTIVO" },
        "es_ajuste_favor" to if (ajuste) 1 else 0, "fecha" to now(), "fecha_emision" to now(), "id_usuario_recibe" to idv(recibe),
        "usuario_nombre" to find("wp_users", "ID", recibe)?.let { it.str("display_name").ifEmpty { it.str("user_login") } }.orEmpty()))
    return recompute(cart).put("message", msg ?: if (ajuste) "AJUSTES A FAVOR registrado." else "Abono registrado.").put("abono", ab)
}

internal fun StubServer.updateAdjustment(p: JSONObject, remove: Boolean): JSONObject {
    val ab = find("abonos", "id_abono", p.str("id_abono")) ?: fail("El ajuste ${p.str("id_abono")} no existe.")
    val cart = find("cartera", "id_cartera", ab.str("id_cartera")) ?: fail("El crédito del ajuste no existe.")
    if (remove) {
        rows("abonos").removeAll { it === ab }
        return recompute(cart).put("message", "AJUSTES A FAVOR eliminado.").put("id_abono", ab.opt("id_abono"))
    }
    val monto = p.num("monto")
    if (monto <= 0) fail("El monto debe ser mayor a cero")
    if (monto - ab.num("monto") > cart.num("saldo_restante") + 0.5) fail("El ajuste supera el saldo del crédito.")
    ab.put("monto", money(monto)).put("metodo_pago", "AJUSTES A FAVOR").put("es_ajuste_favor", 1).put("fecha_actualizacion", now())
    return recompute(cart).put("message", "AJUSTES A FAVOR actualizado.").put("abono", ab)
}

private fun StubServer.refreshVencimiento(idc: String) = find("cartera", "id_cartera", idc)
    ?.also { c -> cuotasOf(idc).maxOfOrNull { it.str("fecha_vencimiento") }?.let { c.put("fecha_vencimiento", it) } }

internal fun StubServer.updateCuotaFecha(p: JSONObject): JSONObject {
    val f = validDate(p.str("fecha_vencimiento")) ?: fail("Seleccione una fecha válida.")
    val c = find("cartera_cuotas", "id_cuota", p.str("id_cuota")) ?: rows("cartera_cuotas").firstOrNull {
        (it.hasValue(p.str("id_cartera"), "id_cartera") || it.hasValue(p.str("id_venta"), "id_venta")) && it.str("numero_cuota") == p.str("numero_cuota")
    } ?: fail("La cuota no existe.")
    c.put("fecha_vencimiento", f)
    return ok("Fecha de cuota actualizada.", "cuota" to c, "cartera" to refreshVencimiento(c.str("id_cartera")))
}

internal fun StubServer.payCuotaSigned(p: JSONObject): JSONObject {
    val idc = p.str("id_cartera").ifEmpty { p.optJSONObject("credito")?.str("id_cartera").orEmpty() }
    find("cartera", "id_cartera", idc) ?: fail("El crédito $idc no existe.")
    objs(p.opt("fechasEditadas")).forEach { e ->
        val key = e.str("id_asociacion").ifEmpty { e.str("id_cuota") }
        validDate(e.str("fecha_vencimiento"))?.let { f -> cuotasOf(idc).firstOrNull { it.hasValue(key, "id_asociacion") || it.hasValue(key, "id_cuota") }?.put("fecha_vencimiento", f) }
    }
    refreshVencimiento(idc)
    val n = p.str("numero_cuota").takeUnless { it == "0" }.orEmpty()
    val cuota = cuotasOf(idc).firstOrNull { if (n.isEmpty()) it.num("saldo_cuota") > 0 else it.str("numero_cuota") == n } ?: fail("La cuota $n no existe en el crédito.")
    val saldo = cuota.num("saldo_cuota")
    if (saldo <= 0) fail("La cuota ${cuota.str("numero_cuota")} ya está pagada.")
    val monto = if (p.bool("pago_completo") || p.num("monto_pagado") <= 0) saldo else min(saldo, p.num("monto_pagado"))
    val out = createPayment(obj("id_cartera" to idc, "id_cuota" to cuota.str("id_cuota"), "monto" to monto, "metodo_pago" to p.str("metodo_pago"),
        "id_usuario_recibe" to p.str("id_usuario_recibe"), "current_user_id" to p.str("current_user_id")), "Pago de cuota registrado.")
    val firma = p.str("firma").ifEmpty { p.str("firma_base64") }
    if (firma.isNotEmpty()) add("abonos_firmas", obj("id_abono" to out.getJSONObject("abono").put("tiene_firma", 1).opt("id_abono"), "firma_base64" to firma))
    return out
}

private fun StubServer.bodegaRows(p: JSONObject, t: String) =
    scoped(t, Scope(this, actor(p))).filter { p.str("id_bodega").let { b -> b.isEmpty() || b == "0" || it.str("id_bodega") == b } }

private fun sum(l: List<JSONObject>, k: String) = money(l.sumOf { it.num(k) })

internal fun StubServer.carteraOverview(p: JSONObject): JSONObject {
    val day = today()
    val carts = bodegaRows(p, "cartera")
    val ids = carts.map { it.str("id_cartera") }.toSet()
    val cuotas = rows("cartera_cuotas").filter { it.str("id_cartera") in ids && it.num("saldo_cuota") > 0 }
    val ventas = bodegaRows(p, "ventas").filter { it.str("fecha_venta").startsWith(day) }
    fun due(r: JSONObject) = r.str("fecha_vencimiento").take(10)
    return ok("Resumen de cartera.", "actor_valid" to actor(p).valid, "server_time" to now(),
        "creditos_activos" to carts.count { it.num("saldo_restante") > 0 }, "deuda_activa" to sum(carts, "saldo_restante"),
        "pedidos_pendientes" to bodegaRows(p, "pedidos_pendientes").size, "recaudos_hoy" to sum(bodegaRows(p, "abonos").filter { it.str("fecha").startsWith(day) }, "monto"),
        "ventas_contado_mixto_hoy" to sum(ventas.filterNot(::isCredit), "total"), "ventas_credito_hoy" to sum(ventas.filter(::isCredit), "total"),
        "cuotas_hoy" to cuotas.count { due(it) == day }, "valor_cuotas_hoy" to sum(cuotas.filter { due(it) == day }, "saldo_cuota"),
        "mas_30" to sum(cuotas.filter { due(it) < LocalDate.now(BOG).minusDays(30).toString() }, "saldo_cuota"),
        "vencidos" to sum(cuotas.filter { due(it) < day }, "saldo_cuota"), "sin_vencer" to sum(cuotas.filter { due(it) >= day }, "saldo_cuota"))
}

internal fun StubServer.dashboardStats(p: JSONObject): JSONObject {
    val day = validDate(p.str("fecha")) ?: today()
    // A seller's figures of the day are the seller's own sales and collections (the app's dashboardUsesOnlyOwnDailySalesAndCollections).
    val a = actor(p)
    val own = if (a.admin || a.cliente) "" else a.user?.str("ID").orEmpty()
    val ventas = bodegaRows(p, "ventas").filter { it.str("fecha_venta").startsWith(day) && (own.isEmpty() || it.hasValue(own, "id_usuario")) }
    val ids = ventas.map { it.str("id_venta") }.toSet()
    val abonos = bodegaRows(p, "abonos").filter { it.str("fecha").startsWith(day) && it.int("es_ajuste_favor") != 1 && (own.isEmpty() || it.hasValue(own, "id_usuario_recibe")) }
    val carts = bodegaRows(p, "cartera")
    fun qty(t: String) = rows(t).filter { it.str("id_venta") in ids }.sumOf { it.int("cantidad") }
    return ok("Estadísticas del día.", "dashboard_date" to day, "actor_valid" to a.valid, "ventas_dia" to sum(ventas.filterNot(::isCredit), "total"),
        "ventas_credito_dia" to sum(ventas.filter(::isCredit), "total"), "cobros_dia" to money(ventas.sumOf { it.num("monto_pagado") } + abonos.sumOf { it.num("monto") }),
        "recaudos_credito_hoy" to sum(abonos, "monto"), "deuda_activa" to sum(carts, "saldo_restante"),
        "creditos_activos" to carts.count { it.num("saldo_restante") > 0 }, "pedidos_pendientes" to bodegaRows(p, "pedidos_pendientes").size,
        "cilindros_salieron_hoy" to qty("ventas_detalle"), "cilindros_entraron_hoy" to qty("ventas_vacios_recibidos"))
}
