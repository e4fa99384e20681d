// Stand-in for the app's backend (api.php): an in-memory JSON API on 127.0.0.1, seeded from stubs/seed.json, for tests
// and local runs. This file: HTTP plumbing, helpers, actor and scope rules, login, version, sync, list, generic CRUD, clients.
package com.dalbedex.uragases.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.Normalizer
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

internal val BOG: ZoneId = ZoneId.of("America/Bogota")
internal const val ADMIN_BODEGA = "413787540"
internal val CACHE_TABLES = listOf(
    "abonos", "bodegas", "cartera", "clientes", "empleados", "inventario_actual", "marcas", "movimientos_inv",
    "pedidos_entregas", "pedidos_pendientes", "permisos", "precios_zona", "presentaciones_cilindros", "proveedores",
    "tbl_rol", "ventas", "ventas_detalle", "ventas_vacios_recibidos", "cartera_cuotas", "liquidaciones_dia",
    "liquidaciones_soportes", "liquidaciones_abonos", "ug_gastos", "ug_puc_cuentas", "version"
)
private val SALE_TABLES = setOf("ventas", "ventas_detalle", "ventas_vacios_recibidos", "ventas_firmas")

internal class ApiError(val http: Int, msg: String, val extra: Array<out Pair<String, Any>>) : Exception(msg)
internal fun fail(msg: String, http: Int = 400, vararg extra: Pair<String, Any>): Nothing = throw ApiError(http, msg, extra)

/** Normalised text of a value: ids "10", 10 and 10.0 all give "10". */
internal fun s(v: Any?): String = when (v) {
    null, JSONObject.NULL -> ""
    is Double, is Float -> v.toDouble().let { if (it == Math.rint(it) && abs(it) < 1e15) it.toLong().toString() else it.toString() }
    is Number -> v.toString()
    else -> v.toString().trim().let { if (it.length < 30 && Regex("-?\\d+\\.0+").matches(it)) it.substringBefore('.') else it }
}
internal fun JSONObject.str(k: String) = s(opt(k))
internal fun JSONObject.num(k: String) = numOf(opt(k))
internal fun JSONObject.int(k: String) = num(k).toInt()
internal fun JSONObject.bool(k: String) = opt(k) == true || str(k).lowercase() in setOf("1", "true", "si", "sí")
internal fun JSONObject.copy() = JSONObject(toString())
internal fun JSONObject.hasValue(text: String, k: String) = text.isNotEmpty() && str(k) == text
internal fun numOf(v: Any?): Double = if (v is Number) v.toDouble() else s(v).replace("$", "").replace(" ", "").let { t ->
    t.toDoubleOrNull() ?: t.replace(".", "").replace(",", ".").toDoubleOrNull() ?: 0.0
}
internal fun idv(v: Any?): Any = s(v).let { it.toLongOrNull() ?: it }
internal fun money(d: Double): Any = if (d == Math.rint(d) && abs(d) < 1e15) d.toLong() else Math.round(d * 100) / 100.0
internal fun norm(v: String): String =
    Normalizer.normalize(v, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").uppercase().trim().replace(Regex("\\s+"), " ")
internal fun objs(a: Any?): List<JSONObject> {
    val arr = if (a is JSONArray) a else if (a is String && a.trim().startsWith("[")) JSONArray(a) else return emptyList()
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
}
internal fun arr(l: Iterable<Any?>) = JSONArray().also { a -> l.forEach { a.put(it) } }
internal fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }
internal fun ok(msg: String, vararg kv: Pair<String, Any?>) = obj("status" to "success", "message" to msg, *kv)
internal fun now(): String = LocalDateTime.now(BOG).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
internal fun today(): String = LocalDate.now(BOG).toString()
internal fun sha256(v: String) = MessageDigest.getInstance("SHA-256").digest(v.toByteArray()).joinToString("") { "%02x".format(it) }
internal fun matches(r: JSONObject, q: String) = q.isEmpty() || r.keys().asSequence().any { s(r.opt(it)).lowercase().contains(q) }
private fun err(msg: String, retry: Boolean) = obj("status" to "error", "error" to msg, "retryable" to retry)

internal class Actor(val valid: Boolean, val user: JSONObject?, val admin: Boolean, val cliente: Boolean, val bodega: String, val idCliente: String)

/** The ids an actor may see, with the rules of the app's LocalDb.buildSyncScope/scopeSyncArray. */
internal class Scope(srv: StubServer, val a: Actor, week: String = "", exclude: String = "") {
    val excl = setOf(ADMIN_BODEGA, exclude) - ""
    val bod = if (a.admin || a.cliente) "" else a.bodega
    fun inBodega(r: JSONObject) = r.hasValue(bod, "id_bodega")
    val clients = srv.rows("clientes").filter {
        a.admin || inBodega(it) || (a.cliente && (it.hasValue(a.user!!.str("ID"), "id_usuario_wp") || it.hasValue(a.idCliente, "id_cliente")))
    }.map { it.str("id_cliente") }.toSet()
    val sales = srv.rows("ventas").filter { it.str("fecha_venta").take(10) >= week && (a.admin || inBodega(it) || it.str("id_cliente") in clients) }
        .map { it.str("id_venta") }.toSet()
    val carteras = srv.rows("cartera").filter { a.admin || inBodega(it) || it.str("id_cliente") in clients || it.str("id_venta") in sales }
        .map { it.str("id_cartera") }.toSet()
}

class StubServer(seedFile: java.io.File = java.io.File("stubs/seed.json")) {
    internal val tables = LinkedHashMap<String, MutableList<JSONObject>>()
    internal val files = HashMap<String, Pair<String, ByteArray>>()
    private val done = HashMap<String, String>()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private var port = 0
    @Volatile var online: Boolean = true
    val url: String get() = "http://127.0.0.1:$port/api.php"
    internal val base: String get() = url.removeSuffix("/api.php")

    init {
        val d = LocalDate.now(BOG)
        val seed = JSONObject(Regex("\\{TODAY([+-]\\d+)?\\}").replace(seedFile.readText()) {
            d.plusDays(it.groupValues[1].removePrefix("+").ifEmpty { "0" }.toLong()).toString()
        })
        seed.keys().forEach { k -> seed.optJSONArray(k)?.let { tables[k] = objs(it).toMutableList() } }
        (CACHE_TABLES + listOf("wp_users", "ventas_firmas")).forEach { rows(it) }
        tables["version"] = mutableListOf()
    }

    fun start(port: Int = 0): StubServer {
        val h = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        h.createContext("/") { serve(it) }
        pool = Executors.newFixedThreadPool(4).also { h.executor = it }
        h.start()
        http = h
        this.port = h.address.port
        return this
    }

    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
        http = null
    }

    fun rows(table: String): MutableList<JSONObject> = tables.getOrPut(table) { mutableListOf() }

    @Synchronized fun registerVersion(name: String) {
        rows("version").add(obj("id_version" to nextId("version", "id_version"), "nombre_version" to name, "version" to name,
            "estado" to "activa", "fecha_registro" to now()))
    }

    internal fun find(t: String, k: String, v: String) = rows(t).firstOrNull { it.hasValue(v, k) }
    internal fun nextId(t: String, k: String): Long = (rows(t).mapNotNull { it.str(k).toLongOrNull() }.maxOrNull() ?: 0L) + 1
    internal fun nameOf(t: String, k: String, v: String) = find(t, k, v)?.str("nombre") ?: v
    internal fun add(t: String, r: JSONObject) = r.also { rows(t).add(it) }

    private fun serve(ex: HttpExchange) {
        var type = "application/json; charset=UTF-8"
        val (code, bytes) = synchronized(this) {
            try {
                val path = ex.requestURI.path
                val q = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                    URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
                }
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                val file = files[path.substringAfter("/soportes/", "\u0000")]
                when {
                    !online -> 503 to err("Servidor no disponible", true).toString()
                    path.endsWith("/api.php") -> 200 to dispatch(ex.requestMethod, q, body)
                    file != null -> { type = file.first; return@synchronized 200 to file.second }
                    else -> 404 to err("Ruta no encontrada: $path", false).toString()
                }
            } catch (e: ApiError) {
                e.http to err(e.message ?: "Error", false).apply { e.extra.forEach { (k, v) -> put(k, v) } }.toString()
            } catch (e: Exception) {
                500 to err("Error interno: $e", true).toString()
            }.let { it.first to it.second.toByteArray() }
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(method: String, q: Map<String, String>, body: String): String {
        val action = q["action"].orEmpty()
        val p = if (body.isBlank()) JSONObject() else try { JSONObject(body) } catch (e: Exception) { fail("JSON inválido") }
        q.forEach { (k, v) -> if (k != "action" && !p.has(k)) p.put(k, v) }
        val h = handlers[action] ?: fail("Acción no soportada: $action", 404)
        val key = "$action|${p.str("client_sync_id")}".takeIf { method == "POST" && p.str("client_sync_id").isNotEmpty() }
        key?.let { k -> done[k]?.let { return it } }
        return h(p).toString().also { if (key != null) done[key] = it }
    }

    private val handlers: Map<String, (JSONObject) -> JSONObject> = mapOf(
        "ping" to { _ -> obj("status" to "ok") },
        "login" to ::login,
        "check_version" to ::checkVersion,
        "sync_down" to ::syncDown,
        "list" to ::list,
        "check_sale" to { p -> (find("ventas", "id_venta", p.str("id_venta")) != null).let { ok(if (it) "La venta existe." else "La venta no existe.", "exists" to it) } },
        "public_bodegas" to { _ -> ok("Bodegas.", "rows" to arr(rows("bodegas").filterNot { it.hasValue(ADMIN_BODEGA, "id_bodega") }.map { JSONObject(it, arrayOf("id_bodega", "nombre")) })) },
        "save" to ::save,
        "delete" to { p -> delete(p, false) },
        "save_system_user" to ::saveSystemUser,
        "delete_system_user" to { p -> delete(p, true) },
        "register_client" to { p -> registerClient(p, false) },
        "create_client" to { p -> registerClient(p.optJSONObject("data") ?: p, true) },
        "create_sale" to { p -> createSale(p, false) },
        "attend_pending_order" to { p -> createSale(p, true) },
        "create_payment" to { p -> createPayment(p) },
        "update_credit_adjustment" to { p -> updateAdjustment(p, false) },
        "delete_credit_adjustment" to { p -> updateAdjustment(p, true) },
        "update_cuota_fecha" to { p -> updateCuotaFecha(p) },
        "REGISTRAR_PAGO_CUOTA_CON_FIRMA" to { p -> payCuotaSigned(p) },
        "cartera_overview" to { p -> carteraOverview(p) },
        "dashboard_stats" to { p -> dashboardStats(p) },
        "inventory_move" to { p -> inventoryMove(p) },
        "inventory_move_delete" to { p -> inventoryMoveDelete(p) },
        "inventory_move_groups" to { p -> inventoryMoveGroups(p) },
        "inventory_loans_pending" to { p -> loansPending(p) },
        "save_expense" to { p -> saveExpense(p) },
        "save_liquidation" to { p -> saveLiquidation(p) },
        "liquidation_collections" to { p -> liquidationCollections(p) },
        "liquidation_status" to { p -> liquidationStatus(p) }
    )

    private fun roleName(rol: String) = find("tbl_rol", "id_rol", rol)?.str("Rol").orEmpty()
    private fun clientOf(u: JSONObject) = find("clientes", "id_usuario_wp", u.str("ID"))
    private fun empOf(u: JSONObject) = find("empleados", "id_usuario_wp", u.str("ID"))

    private fun actorOf(u: JSONObject): Actor {
        val rn = roleName(u.str("Rol"))
        val admin = u.str("Rol") == "1" || rn.contains("admin", true)
        val cli = clientOf(u)
        val bod = listOf(empOf(u)?.str("id_bodega"), u.str("id_bodega"), find("bodegas", "id_usuario_responsable", u.str("ID"))?.str("id_bodega"),
            cli?.str("id_bodega")).firstOrNull { !it.isNullOrEmpty() && it != "0" }.orEmpty()
        return Actor(true, u, admin, !admin && rn.contains("cliente", true), if (admin) "" else bod, cli?.str("id_cliente").orEmpty())
    }

    internal fun actor(p: JSONObject) = find("wp_users", "ID", p.str("current_user_id"))?.let(::actorOf) ?: Actor(false, null, false, false, "", "")

    private fun invalid(p: JSONObject) = ok("Usuario actual no válido.", "actor_valid" to false,
        "actor_error" to "El usuario '${p.str("current_user_id")}' no existe en el servidor.")

    private fun sessionUser(a: Actor): JSONObject {
        val u = a.user!!
        val cli = clientOf(u)
        fun n(v: String?) = v?.toLongOrNull() ?: 0L
        return obj("ID" to n(u.str("ID")), "user_login" to u.str("user_login"), "user_email" to u.str("user_email"), "Rol" to n(u.str("Rol")),
            "nombreRol" to roleName(u.str("Rol")), "id_bodega" to n(a.bodega), "id_empleado" to n(empOf(u)?.str("id_empleado")),
            "id_cliente" to n(cli?.str("id_cliente")), "cliente_nombre" to cli?.str("nombre").orEmpty(),
            "cliente_identificacion" to cli?.str("identificacion").orEmpty(), "cliente" to cli)
    }

    private fun permisos(u: JSONObject) = arr(rows("permisos").filter { it.hasValue(u.str("Rol"), "id_rol") })

    internal fun scoped(t: String, sc: Scope): List<JSONObject> {
        val src = rows(t).filter { r -> listOf("id_bodega", "id_bodega_origen", "id_bodega_destino").none { r.str(it) in sc.excl } }
        if (sc.a.admin) return if (t in SALE_TABLES) src.filter { it.str("id_venta") in sc.sales } else src
        return src.filter(when (t) {
            "wp_users" -> { _ -> false }
            "bodegas", "marcas", "permisos", "presentaciones_cilindros", "proveedores", "tbl_rol", "ug_puc_cuentas", "version" -> { _ -> true }
            "clientes" -> { r -> r.str("id_cliente") in sc.clients }
            in SALE_TABLES -> { r -> r.str("id_venta") in sc.sales }
            "pedidos_pendientes", "pedidos_entregas" -> { r -> sc.inBodega(r) || r.str("id_cliente") in sc.clients }
            "cartera" -> { r -> r.str("id_cartera") in sc.carteras }
            "cartera_cuotas", "abonos" -> { r -> sc.inBodega(r) || r.str("id_cartera") in sc.carteras }
            "movimientos_inv" -> { r -> r.hasValue(sc.bod, "id_bodega_origen") || r.hasValue(sc.bod, "id_bodega_destino") }
            else -> sc::inBodega
        })
    }

    private fun login(p: JSONObject): JSONObject {
        val name = p.str("username")
        val pass = p.optString("password")
        if (name.isEmpty() || pass.isEmpty()) fail("Usuario y contraseña son obligatorios")
        val u = rows("wp_users").firstOrNull { it.str("user_login").equals(name, true) || it.str("user_email").equals(name, true) }
            ?: fail("Usuario no registrado", 400)
        val stored = u.str("user_pass")
        if (!stored.equals(sha256(pass), true) && (stored.length == 64 || stored != pass)) fail("Contraseña incorrecta", 400)
        return ok("Bienvenido, ${u.str("user_login")}.", "user" to sessionUser(actorOf(u)), "permisos_rows" to permisos(u))
    }

    private fun checkVersion(p: JSONObject): JSONObject {
        val names = listOf("installed_version", "version", "nombre_version").map { p.str(it) }
        val active = rows("version").filter { it.str("estado") == "activa" }
        val found = active.any { r -> names.any { it.isNotEmpty() && it.equals(r.str("nombre_version"), true) } }
        val latest = active.lastOrNull()?.str("nombre_version").orEmpty()
        return obj("status" to "success", "update_required" to !found, "current_active" to found, "installed_active" to found,
            "installed_found" to found, "current_status" to if (found) "activa" else "no registrada", "latest_version" to latest,
            "latest_name" to latest, "download_url" to "$base/download/app.apk",
            "message" to if (found) "Versión activa" else "La versión instalada no está registrada. Descargue la versión actual.")
    }

    private fun syncDown(p: JSONObject): JSONObject {
        val a = actor(p)
        if (!a.valid) return invalid(p)
        val sc = Scope(this, a, p.str("week_start"), p.str("exclude_bodega"))
        val data = JSONObject()
        val counts = JSONObject()
        CACHE_TABLES.forEach { t -> scoped(t, sc).let { data.put(t, arr(it)); counts.put(t, it.size) } }
        return ok("Sincronización completa.", "data" to data, "counts" to counts, "session_user" to sessionUser(a),
            "permisos_rows" to permisos(a.user!!), "actor_valid" to true, "actor_id_bodega" to (a.bodega.toLongOrNull() ?: 0), "server_time" to now())
    }

    private fun list(p: JSONObject): JSONObject {
        val a = actor(p)
        if (!a.valid) return invalid(p)
        val t = p.str("table")
        if (t !in tables) fail("Tabla no permitida: $t")
        if (t == "wp_users" && !a.admin) fail("Solo un administrador puede consultar los usuarios del sistema.", 403)
        val all = scoped(t, Scope(this, a, "", p.str("exclude_bodega"))).filter { matches(it, p.str("q").lowercase()) }
        val per = (p.str("per_page").toIntOrNull() ?: 100).coerceIn(1, 10000)
        val page = (p.str("page").toIntOrNull() ?: 1).coerceAtLeast(1)
        val out = all.drop((page - 1) * per).take(per).map { r ->
            when (t) {
                "wp_users" -> r.copy().put("user_pass", "")
                "cartera" -> r.copy().put("cuotas_preview", arr(cuotasOf(r.str("id_cartera"))))
                else -> r
            }
        }
        return ok("${all.size} registros.", "rows" to arr(out), "total" to all.size, "page" to page, "per_page" to per,
            "pages" to maxOf(1, (all.size + per - 1) / per), "actor_valid" to true, "actor_id_bodega" to (a.bodega.toLongOrNull() ?: 0))
    }

    private fun meta(k: String) = k.startsWith("current_") || k in setOf("client_sync_id", "table", "pk")

    private fun upsert(t: String, pk: String, data: JSONObject, id: String): JSONObject {
        val key = id.ifEmpty { data.str(pk) }
        val old = find(t, pk, key)
        if (t == "clientes") {
            val ident = data.optString("identificacion", old?.str("identificacion").orEmpty()).trim()
            val bod = s(data.opt("id_bodega") ?: old?.opt("id_bodega"))
            if (rows(t).any { it !== old && it.hasValue(ident, "identificacion") && it.str("id_bodega") == bod })
                fail("Ya existe un cliente con esa identificación en la bodega")
        }
        val row = old ?: add(t, JSONObject())
        data.keys().forEach { k -> if (!meta(k)) row.put(k, if (k.startsWith("id_")) idv(data.opt(k)) else data.opt(k)) }
        return row.put(pk, idv(key.ifEmpty { nextId(t, pk).toString() }))
    }

    private fun tableOf(p: JSONObject, users: Boolean): Pair<String, String> {
        val t = p.str("table").ifEmpty { if (users) "wp_users" else "" }
        if (t !in tables || t == "version" || (t == "wp_users") != users) fail("Tabla no permitida: $t")
        return t to p.str("pk").ifEmpty { if (users) "ID" else fail("Falta la llave primaria de $t") }
    }

    private fun save(p: JSONObject): JSONObject {
        val (t, pk) = tableOf(p, false)
        return ok("Registro guardado.", "row" to upsert(t, pk, p.optJSONObject("data") ?: fail("Faltan los datos del registro."), p.str("id")))
    }

    private fun delete(p: JSONObject, users: Boolean): JSONObject {
        val (t, pk) = tableOf(p, users)
        val id = p.str("id")
        val r = find(t, pk, id) ?: fail("Registro no encontrado.")
        rows(t).removeAll { it === r }
        return ok(if (users) "Usuario eliminado." else "Registro eliminado.", "id" to id)
    }

    private fun saveSystemUser(p: JSONObject): JSONObject {
        val (_, pk) = tableOf(p, true)
        val d = (p.optJSONObject("data") ?: fail("Faltan los datos del usuario.")).copy()
        val id = p.str("id")
        val login = d.str("user_login").ifEmpty { fail("El usuario es obligatorio") }
        if (find("tbl_rol", "id_rol", d.str("Rol")) == null) fail("Debe seleccionar un rol válido")
        if (rows("wp_users").any { it.str("user_login").equals(login, true) && !it.hasValue(id, pk) }) fail("Ya existe un usuario con ese nombre.")
        val pass = d.optString("user_pass")
        if (pass.isNotBlank()) d.put("user_pass", sha256(pass))
        else if (find("wp_users", pk, id) == null) fail("La contraseña es obligatoria para crear usuario")
        else d.remove("user_pass")
        if (d.str("user_status").isEmpty()) d.put("user_status", "0")
        return ok("Usuario guardado.", "row" to upsert("wp_users", pk, d, id).copy().put("user_pass", ""))
    }

    private fun registerClient(p: JSONObject, idempotent: Boolean): JSONObject {
        val ident = p.str("identificacion")
        val bod = p.str("id_bodega")
        if (ident.isEmpty() || p.str("nombre").isEmpty() || bod.isEmpty()) fail("Identificación, nombre y bodega son obligatorios.")
        if (bod == ADMIN_BODEGA) fail("La bodega seleccionada es administrativa y no está disponible para registro de clientes.")
        if (find("bodegas", "id_bodega", bod) == null) fail("La bodega $bod no existe.")
        rows("clientes").firstOrNull { it.str("identificacion") == ident && it.str("id_bodega") == bod }?.let {
            if (idempotent) return ok("El cliente ya estaba registrado.", "client" to it)
            fail("Ya existe un cliente con esa identificación en la bodega")
        }
        val row = upsert("clientes", "id_cliente", p.copy().apply { remove("id_cliente") }, "")
        if (row.str("fecha_registro").isEmpty()) row.put("fecha_registro", now())
        return ok("Cliente registrado.", "client" to row.put("identificacion", ident))
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val srv = StubServer(File(args.getOrNull(1) ?: "stubs/seed.json")).start(args.getOrNull(0)?.toIntOrNull() ?: 8787)
            println(srv.url)
            Thread.currentThread().join()
        }
    }
}
