// Stand-in for the app's backend (api.php): inventory movements, loans and stock, expenses, liquidations.
package com.dalbedex.uragases.stub

import org.json.JSONObject
import java.util.Base64
import kotlin.math.min

private const val RETURN = "REGRESAR PRESTADOS"

private fun tipoMov(v: String): String = norm(v).let { t ->
    listOf("TRASLAD" to "TRASLADO", "REGRES" to RETURN, "PREST" to "PRESTAR", "DEVOLUC" to "DEVOLUCION", "CAMBIO" to "CAMBIO", "SURTID" to "SURTIDO")
        .firstOrNull { it.first in t }?.second ?: fail("Tipo de movimiento no válido: $v")
}

private fun estado(v: String, def: String = "Lleno") = norm(v).let { if (it.isEmpty()) def else if (it.startsWith("VAC")) "Vacio" else if (it.startsWith("LL")) "Lleno" else v.trim() }

private fun StubServer.stockRow(k: List<String>) = rows("inventario_actual").firstOrNull {
    it.str("id_bodega") == k[0] && it.str("id_presentacion") == k[1] && it.str("id_marca") == k[2] && estado(it.str("estado_cilindro")) == k[3]
}

internal fun StubServer.adjustStock(b: String, pr: String, m: String, e: String, q: Int) {
    val r = stockRow(listOf(b, pr, m, e)) ?: add("inventario_actual", obj("id_inventario" to nextId("inventario_actual", "id_inventario"),
        "id_bodega" to idv(b), "id_presentacion" to idv(pr), "id_marca" to idv(m), "estado_cilindro" to e, "cantidad" to 0))
    r.put("cantidad", r.int("cantidad") + q).put("fecha_actualizacion", now())
}

/** Stock changes (bodega to quantity) that one stored movimientos_inv row causes. */
private fun rowDeltas(r: JSONObject): List<Pair<String, Int>> {
    val o = r.str("id_bodega_origen")
    val d = r.str("id_bodega_destino").takeUnless { it == "0" }.orEmpty()
    val q = r.int("cantidad")
    val toClient = norm(r.str("prestamo_destino_tipo")) == "CLIENTE" || d.isEmpty()
    return when (r.str("tipo_movimiento")) {
        "TRASLADO", "DEVOLUCION" -> listOf(o to -q, d to q)
        "PRESTAR" -> if (toClient) listOf(o to -q) else listOf(o to -q, d to q)
        RETURN -> if (toClient) listOf(o to q) else listOf(o to q, d to -q)
        "SURTIDO" -> listOf(d.ifEmpty { o } to q)
        "CAMBIO" -> listOf(o to if (r.str("lado") == "ENTRA") q else -q)
        else -> emptyList()
    }.filter { it.first.isNotEmpty() }
}

/** Applies (sign 1) or reverses (sign -1) rows on inventario_actual, refusing first, before any change, to go below zero. */
private fun StubServer.applyRows(rs: List<JSONObject>, sign: Int, what: String = "") {
    val need = LinkedHashMap<List<String>, Int>()
    rs.forEach { r ->
        rowDeltas(r).forEach { (b, q) ->
            val k = listOf(b, r.str("id_presentacion"), r.str("id_marca"), estado(r.str("estado_cilindro")))
            need[k] = (need[k] ?: 0) + sign * q
        }
    }
    need.forEach { (k, q) ->
        val have = stockRow(k)?.int("cantidad") ?: 0
        if (q < 0 && have + q < 0) fail("Stock insuficiente$what en ${nameOf("bodegas", "id_bodega", k[0])}: " +
            "${nameOf("presentaciones_cilindros", "id_presentacion", k[1])} ${nameOf("marcas", "id_marca", k[2])} ${k[3]}, disponible $have, requerido ${-q}.")
    }
    need.forEach { (k, q) -> if (q != 0) adjustStock(k[0], k[1], k[2], k[3], q) }
}

private fun StubServer.movs(code: String) = rows("movimientos_inv").filter { it.hasValue(code, "grupo_operacion") }

/** PRESTAR lines per operation minus the REGRESAR PRESTADOS lines that name it (same estado first, then the other). */
internal fun StubServer.pendingLoans(): List<JSONObject> {
    val mv = rows("movimientos_inv")
    fun key(r: JSONObject) = listOf(r.str("id_presentacion"), r.str("id_marca"), estado(r.str("estado_cilindro")))
    return mv.filter { it.str("tipo_movimiento") == "PRESTAR" }.groupBy { it.str("grupo_operacion") }.flatMap { (g, loan) ->
        val lent = loan.groupBy(::key).mapValues { e -> e.value.sumOf { it.int("cantidad") } }
        val back = HashMap<List<String>, Int>()
        mv.filter { it.str("tipo_movimiento") == RETURN && it.hasValue(g, "grupo_prestamo") }.groupBy(::key).forEach { (k, l) ->
            var left = l.sumOf { it.int("cantidad") }
            lent.keys.filter { it.take(2) == k.take(2) }.sortedBy { if (it == k) 0 else 1 }.forEach { c ->
                val t = min(left, lent.getValue(c) - (back[c] ?: 0))
                back[c] = (back[c] ?: 0) + t
                left -= t
            }
        }
        lent.filter { (k, q) -> q > (back[k] ?: 0) }.map { (k, q) ->
            JSONObject(loan[0], arrayOf("grupo_operacion", "codigo_operacion", "id_bodega_origen", "id_bodega_destino", "id_cliente_pv", "prestamo_destino_tipo", "fecha"))
                .put("id_presentacion", idv(k[0])).put("id_marca", idv(k[1])).put("estado_cilindro", k[2]).put("cantidad_prestada", q)
                .put("cantidad_devuelta", back[k] ?: 0).put("cantidad_pendiente", q - (back[k] ?: 0))
        }
    }
}

internal fun StubServer.inventoryMove(p: JSONObject): JSONObject {
    val tipo = tipoMov(p.str("tipo_movimiento"))
    val edit = p.str("codigo_operacion_edit")
    var o = p.str("id_bodega_origen").takeUnless { it == "0" }.orEmpty()
    var d = p.str("id_bodega_destino").takeUnless { it == "0" }.orEmpty()
    var destTipo = norm(p.str("prestamo_destino_tipo"))
    var cli = p.str("id_cliente_pv").takeUnless { it == "0" }.orEmpty()
    val loanCode = if (tipo != RETURN) "" else listOf("grupo_prestamo", "codigo_operacion_prestamo", "grupo_operacion").map { p.str(it) }
        .firstOrNull { it.isNotEmpty() } ?: fail("Indique el préstamo que se regresa.")
    val given = p.str("codigo_operacion").takeUnless { it == loanCode }.orEmpty()
    if (edit.isEmpty() && movs(given).isNotEmpty()) return ok("Movimiento ya registrado.", "codigo_operacion" to given, "movimientos" to arr(movs(given)))
    if (tipo == RETURN) {
        val loan = movs(loanCode).firstOrNull { it.str("tipo_movimiento") == "PRESTAR" } ?: fail("El préstamo $loanCode no existe.")
        o = loan.str("id_bodega_origen")
        d = loan.str("id_bodega_destino").takeUnless { it == "0" }.orEmpty()
        destTipo = loan.str("prestamo_destino_tipo")
        cli = loan.str("id_cliente_pv")
    } else if (tipo == "PRESTAR") {
        destTipo = if (destTipo == "CLIENTE" || d.isEmpty()) "CLIENTE" else "BODEGA"
        if (destTipo == "CLIENTE") d = ""
        if (destTipo == "CLIENTE" && find("clientes", "id_cliente", cli) == null) fail("Seleccione el cliente relacionado con el préstamo.")
    }
    if (o.isEmpty() && !(tipo == "SURTIDO" && d.isNotEmpty())) fail("No se pudo identificar la bodega origen.")
    if (tipo in setOf("TRASLADO", "DEVOLUCION") && d.isEmpty()) fail("Seleccione la bodega destino.")
    if (tipo in setOf("TRASLADO", "PRESTAR") && o == d) fail("La bodega origen y destino no pueden ser la misma")
    listOf(o, d).filter { it.isNotEmpty() && find("bodegas", "id_bodega", it) == null }.forEach { fail("La bodega $it no existe.") }
    fun lines(k: String, def: String, lado: String) = objs(p.opt(k)).filter { it.num("cantidad") > 0 }.onEach { checkItem(it) }
        .map { Triple(it, estado(it.str("estado_cilindro"), def), lado) }
    val ls = (lines("llenas", "Lleno", "SALE") + lines("vacias", "Vacio", "ENTRA")).ifEmpty { lines("lineas", "Lleno", "SALE") }
        .ifEmpty { fail("Agregue al menos una línea con cantidad mayor a cero.") }
    val old = movs(edit)
    if (edit.isNotEmpty() && old.isEmpty()) fail("La operación $edit no existe.")
    applyRows(old, -1, " para deshacer la operación anterior")
    rows("movimientos_inv").removeAll { it in old }
    try {
        val code = edit.ifEmpty { given }.ifEmpty { "OP-" + ((rows("movimientos_inv").mapNotNull { it.str("grupo_operacion").removePrefix("OP-").toLongOrNull() }.maxOrNull() ?: 0) + 1) }
        val base = obj("grupo_operacion" to code, "codigo_operacion" to code, "tipo_movimiento" to tipo, "id_bodega_origen" to idv(o),
            "id_bodega_destino" to idv(d.ifEmpty { "0" }), "id_cliente_pv" to idv(cli), "prestamo_destino_tipo" to destTipo,
            "fecha" to (old.firstOrNull()?.str("fecha") ?: p.str("fecha").ifEmpty { now() }), "id_usuario" to idv(p.str("id_usuario").ifEmpty { p.str("current_user_id") }),
            "grupo_prestamo" to loanCode.ifEmpty { null }, "modo" to p.str("modo").ifEmpty { null })
        val nuevos = ls.map { (l, est, lado) ->
            base.copy().put("id_presentacion", idv(l.opt("id_presentacion"))).put("id_marca", idv(l.opt("id_marca"))).put("cantidad", l.int("cantidad"))
                .put("estado_cilindro", est).put("lado", lado)
        }
        if (tipo == RETURN) {
            val pend = pendingLoans().filter { it.hasValue(loanCode, "grupo_operacion") }
            nuevos.groupBy { it.str("id_presentacion") to it.str("id_marca") }.forEach { (k, l) ->
                val max = pend.filter { it.str("id_presentacion") == k.first && it.str("id_marca") == k.second }.sumOf { it.int("cantidad_pendiente") }
                if (l.sumOf { it.int("cantidad") } > max) fail("La cantidad a regresar supera lo pendiente del préstamo ($max).")
            }
        }
        applyRows(nuevos, 1)
        nuevos.forEach { add("movimientos_inv", it.put("id_movimiento", nextId("movimientos_inv", "id_movimiento"))) }
        return ok(if (edit.isEmpty()) "Movimiento registrado." else "Movimiento actualizado.", "codigo_operacion" to code, "grupo_operacion" to code,
            "movimientos" to arr(nuevos))
    } catch (e: ApiError) {
        applyRows(old, 1)
        rows("movimientos_inv").addAll(old)
        throw e
    }
}

internal fun StubServer.inventoryMoveDelete(p: JSONObject): JSONObject {
    val code = p.str("codigo_operacion").ifEmpty { p.str("grupo_operacion") }
    val old = movs(code).ifEmpty { fail("El movimiento $code no existe.") }
    if (rows("movimientos_inv").any { it.hasValue(code, "grupo_prestamo") && it !in old }) fail("El préstamo ya tiene devoluciones registradas; borre primero las devoluciones.")
    applyRows(old, -1, " para borrar el movimiento")
    rows("movimientos_inv").removeAll { it in old }
    return ok("Movimiento borrado.", "codigo_operacion" to code, "lineas_borradas" to old.size)
}

internal fun StubServer.inventoryMoveGroups(p: JSONObject): JSONObject {
    val a = actor(p)
    val b = p.str("id_bodega").takeUnless { it == "0" }.orEmpty()
    val tipo = norm(p.str("tipo")).takeUnless { it == "TODOS" }.orEmpty().let { if (it.isEmpty()) it else runCatching { tipoMov(it) }.getOrDefault(it) }
    val groups = scoped("movimientos_inv", Scope(this, a))
        .filter { (b.isEmpty() || it.hasValue(b, "id_bodega_origen") || it.hasValue(b, "id_bodega_destino")) && (tipo.isEmpty() || it.str("tipo_movimiento") == tipo) }
        .groupBy { it.str("grupo_operacion") }.values.filter { l -> l.any { matches(it, p.str("q").lowercase()) } }
        .sortedWith(compareByDescending<List<JSONObject>> { it[0].str("fecha") }.thenByDescending { l -> l.maxOf { it.num("id_movimiento") } })
    val per = (p.str("per_page").toIntOrNull() ?: 20).coerceIn(1, 1000)
    val page = (p.str("page").toIntOrNull() ?: 1).coerceAtLeast(1)
    val items = groups.drop((page - 1) * per).take(per).map { l ->
        JSONObject(l[0], arrayOf("grupo_operacion", "codigo_operacion", "tipo_movimiento", "id_bodega_origen", "id_bodega_destino", "id_cliente_pv",
            "prestamo_destino_tipo", "grupo_prestamo", "fecha", "id_usuario")).put("total_cantidad", l.sumOf { it.int("cantidad") }).put("lineas", arr(l))
    }
    return ok("${groups.size} operaciones.", "items" to arr(items), "total" to groups.size, "count" to groups.size, "page" to page,
        "pages" to maxOf(1, (groups.size + per - 1) / per), "actor_valid" to a.valid)
}

internal fun StubServer.loansPending(p: JSONObject): JSONObject {
    val a = actor(p)
    val sc = Scope(this, a)
    val all = pendingLoans().filter { r ->
        (a.admin || r.hasValue(sc.bod, "id_bodega_origen") || r.hasValue(sc.bod, "id_bodega_destino") || (a.cliente && r.str("id_cliente_pv") in sc.clients)) &&
            matches(r, p.str("q").lowercase())
    }
    val limit = (p.str("limit").toIntOrNull() ?: 5000).coerceAtLeast(1)
    return ok("${all.size} préstamos pendientes.", "can_access" to a.valid, "rows" to arr(all.take(limit)), "truncated" to (all.size > limit), "total" to all.size)
}

/** Keeps a data URL (or bare base64) in memory, served at /soportes/<stem>.<ext>; returns the file name. */
private fun StubServer.storeFile(stem: String, data: String): String {
    val mime = if (data.startsWith("data:")) data.substringAfter("data:").substringBefore(";").substringBefore(",") else "application/octet-stream"
    val bytes = runCatching { Base64.getMimeDecoder().decode(data.substringAfter(",")) }.getOrElse { fail("El soporte no es un archivo base64 válido.") }
    val ext = if (mime.startsWith("image/")) mime.substringAfter("/").replace("jpeg", "jpg").substringBefore("+") else if ("pdf" in mime) "pdf" else "bin"
    return "$stem.$ext".also { files[it] = mime to bytes }
}

private fun support(o: JSONObject) =
    listOf("soporte_base64", "support_base64", "soporte_documento_base64", "soporte_imagen_base64").map { o.str(it) }.firstOrNull { it.isNotEmpty() }

internal fun StubServer.saveExpense(p: JSONObject): JSONObject {
    find("ug_gastos", "id_gasto", p.str("id_gasto"))?.let { return ok("Gasto ya registrado.", "gasto" to it) }
    if (p.num("total") <= 0) fail("El total del gasto debe ser mayor a cero.")
    if (p.str("concepto").isEmpty()) fail("El concepto del gasto es obligatorio.")
    val general = p.bool("gasto_general_empresa") || p.str("id_bodega").let { it.isEmpty() || it == "0" }
    if (!general && find("bodegas", "id_bodega", p.str("id_bodega")) == null) fail("La bodega del gasto no existe.")
    val cuenta = find("ug_puc_cuentas", "id_cuenta", p.str("id_cuenta")) ?: fail("Seleccione una cuenta PUC válida.")
    val g = obj("id_gasto" to idv(p.str("id_gasto").ifEmpty { nextId("ug_gastos", "id_gasto").toString() }), "fecha_gasto" to p.str("fecha_gasto").ifEmpty { now() },
        "id_bodega" to if (general) JSONObject.NULL else idv(p.opt("id_bodega")), "gasto_general_empresa" to if (general) 1 else 0,
        "id_cuenta" to cuenta.opt("id_cuenta"), "cuenta_puc" to p.str("cuenta_puc").ifEmpty { "${cuenta.str("codigo")} ${cuenta.str("nombre")}" },
        "cuenta_puc_nombre" to cuenta.str("nombre"), "total" to money(p.num("total")), "estado" to p.str("estado").ifEmpty { "Registrado" },
        "id_usuario_registra" to idv(p.str("id_usuario_registra").ifEmpty { p.str("current_user_id") }), "fecha_registro" to now())
    listOf("concepto", "descripcion", "proveedor", "metodo_pago", "referencia_pago", "soporte_nombre", "soporte_tipo").forEach { g.put(it, p.str(it)) }
    val file = support(p)?.let { storeFile("gasto_${g.str("id_gasto")}", it) }
    g.put("soporte_archivo", file ?: "SOPORTE PENDIENTE").put("soporte_url", if (file == null) "" else "$base/soportes/$file")
    return ok("Gasto registrado.", "gasto" to add("ug_gastos", g))
}

internal fun StubServer.saveLiquidation(p: JSONObject): JSONObject {
    find("liquidaciones_dia", "id_liquidacion", p.str("id_liquidacion"))?.let { return ok("Liquidación ya registrada.", "liquidacion" to it) }
    val bod = p.str("id_bodega").takeUnless { it == "0" }.orEmpty().ifEmpty { actor(p).bodega }
    val b = find("bodegas", "id_bodega", bod) ?: fail("Seleccione una bodega válida para la liquidación.")
    val abono = p.num("abono_empresa")
    if (abono < 0) fail("El abono a la empresa no puede ser negativo.")
    val id = idv(p.str("id_liquidacion").ifEmpty { nextId("liquidaciones_dia", "id_liquidacion").toString() })
    val fecha = p.str("fecha_liquidacion").ifEmpty { now() }
    val ids = arrayOf("id_liquidacion" to id, "id_bodega" to idv(bod))
    val user = idv(p.str("id_usuario").ifEmpty { p.str("current_user_id") })
    val row = obj(*ids, "grupo_liquidacion" to p.str("grupo_liquidacion").ifEmpty { "LIQ-$id" }, "fecha_liquidacion" to fecha, "fecha_balance" to fecha.take(10),
        "bodega_nombre" to b.str("nombre"), "abono_empresa" to money(abono), "total_abonado_empresa" to money(abono),
        "saldo_pendiente_empresa" to money(p.num("total_abonar") - abono), "estado" to "REGISTRADA", "id_usuario" to user, "observaciones" to p.str("observaciones"))
    listOf("total_ventas", "total_cobros", "total_gastos", "total_abonar").forEach { row.put(it, money(p.num(it))) }
    val sops = objs(p.opt("soportes")).ifEmpty { listOf(p) }.mapNotNull { o -> support(o)?.let { it to o.str("soporte_nombre") } }
    val sopRows = sops.mapIndexed { i, (data, name) ->
        val f = storeFile("liquidacion_${id}_${i + 1}", data)
        add("liquidaciones_soportes", obj("id_soporte" to nextId("liquidaciones_soportes", "id_soporte"), *ids, "soporte_nombre" to name.ifEmpty { f },
            "soporte_archivo" to f, "soporte_url" to "$base/soportes/$f", "fecha" to now()))
    }
    row.put("soporte_archivo", sopRows.firstOrNull()?.str("soporte_archivo").orEmpty()).put("soporte_url", sopRows.firstOrNull()?.str("soporte_url").orEmpty())
    if (abono > 0) add("liquidaciones_abonos", obj("id_abono_liq" to nextId("liquidaciones_abonos", "id_abono_liq"), *ids, "monto" to money(abono),
        "fecha" to fecha, "id_usuario" to user))
    return ok("Liquidación registrada.", "liquidacion" to add("liquidaciones_dia", row), "soportes" to arr(sopRows))
}

private fun StubServer.dayRows(p: JSONObject, t: String, k: String): List<JSONObject> {
    val b = p.str("id_bodega").takeUnless { it == "0" }.orEmpty()
    return scoped(t, Scope(this, actor(p))).filter { it.str(k).startsWith(p.str("fecha").take(10)) && (b.isEmpty() || it.hasValue(b, "id_bodega")) }
}

internal fun StubServer.liquidationCollections(p: JSONObject): JSONObject {
    val rs = listOf(Triple("ventas", "fecha_venta", "VENTA"), Triple("abonos", "fecha", "ABONO"), Triple("ug_gastos", "fecha_gasto", "GASTO"))
        .flatMap { (t, k, tipo) -> dayRows(p, t, k).map { it.copy().put("tipo_registro", tipo).put("fecha_registro", it.str(k)) } }
    val days = JSONObject()
    rs.groupBy { it.str("fecha_registro").take(10) }.toSortedMap().forEach { (d, l) ->
        fun of(t: String, k: String) = l.filter { it.str("tipo_registro") == t }.sumOf { it.num(k) }
        days.put(d, obj("ventas" to money(of("VENTA", "total")), "cobros" to money(of("VENTA", "monto_pagado") + of("ABONO", "monto")),
            "gastos" to money(of("GASTO", "total"))))
    }
    return ok("${rs.size} registros.", "rows" to arr(rs), "totals_by_day" to days, "server_row_count" to rs.size, "truncated" to false,
        "warning" to "", "actor_valid" to actor(p).valid)
}

internal fun StubServer.liquidationStatus(p: JSONObject): JSONObject {
    val l = dayRows(p, "liquidaciones_dia", "fecha_balance").sortedByDescending { it.str("fecha_liquidacion") }
    return ok("${l.size} liquidaciones.", "rows" to arr(l), "server_row_count" to l.size, "actor_valid" to actor(p).valid)
}
