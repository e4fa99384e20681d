/*
 * Limits cached rows to what a session user may see. localUserScopeIndex reads the clientes,
 * ventas, cartera and liquidaciones_dia tables and derives id sets in dependency order: clients,
 * then sales, then cartera. It caches the result per user and role, under a signature of the
 * user's ids and the table versions. filterByUserScope then keeps a row of a scoped table when its
 * bodega matches or one of its ids falls in those sets.
 */
package com.dalbedex.uragases

import android.content.Context
import org.json.JSONObject

/** The ids in a user's scope, built from the local tables once per their versions (LocalUserScopeMemoryCache). */
internal fun localUserScopeIndex(context: Context, user: SessionUser): LocalUserScopeIndex {
    val tables = listOf("clientes", "ventas", "cartera", "liquidaciones_dia")
    // Every table is loaded through localRows before the versions are read, so the signature is
    // built after the row caches for those tables are filled.
    tables.forEach { localRows(context, it) }
    // Any change to the user's bodega or client id, or to a table version, changes the signature
    // and forces a rebuild; e.g. user 7, role 3, bodega 2, no client and versions 5, 9, 4, 1 give
    // "7|3|2|0|5|9|4|1".
    val signature = "${user.id}|${user.idRol}|${user.idBodega}|${user.idCliente}|" +
        tables.joinToString("|") { LocalDb.getConfigVersion(it).toString() }
    val cacheKey = "${user.id}|${user.idRol}"
    // Lock-free fast path; the same check is repeated under a per-key lock so that concurrent
    // callers with one key build the index only once.
    LocalUserScopeMemoryCache.entries[cacheKey]?.takeIf { it.signature == signature }?.let { return it.index }
    synchronized(LocalUserScopeMemoryCache.locks.getOrPut(cacheKey) { Any() }) {
        LocalUserScopeMemoryCache.entries[cacheKey]?.takeIf { it.signature == signature }?.let { return it.index }
        val admin = isAdminUser(user)
        val cliente = isClienteUser(user)
        val bodegaId = user.idBodega
        fun bodegaOf(row: JSONObject) = safeString(row, "id_bodega").toIntOrNull()
        // The branches are ordered so an admin never reaches the client or bodega tests, and a
        // client user is matched by identity even when it also has a bodega.
        val clientIds = localRows(context, "clientes").filter { row ->
            when {
                admin -> true
                // A blank clienteIdentificacion is skipped, so it cannot match rows whose
                // identificacion is blank.
                cliente -> (user.idCliente > 0 && safeString(row, "id_cliente") == user.idCliente.toString()) ||
                    safeString(row, "id_usuario_wp").toIntOrNull() == user.id ||
                    safeString(row, "identificacion").equals(user.username.trim(), ignoreCase = true) ||
                    (user.clienteIdentificacion.isNotBlank() && safeString(row, "identificacion").equals(user.clienteIdentificacion.trim(), ignoreCase = true))
                bodegaId > 0 -> bodegaOf(row) == bodegaId
                else -> false
            }
        }.map { safeString(it, "id_cliente") }.filter { it.isNotBlank() }.toSet()
        // Sales are selected from the client set just built, so clientIds must exist first; client
        // users never match by bodega here.
        val saleIds = localRows(context, "ventas").filter { row ->
            admin || clientIds.contains(safeString(row, "id_cliente")) || (!cliente && bodegaId > 0 && bodegaOf(row) == bodegaId)
        }.map { safeString(it, "id_venta") }.filter { it.isNotBlank() }.toSet()
        // Cartera rows can also qualify through a sale in saleIds, which is why sales are computed
        // before cartera.
        val carteraIds = localRows(context, "cartera").filter { row ->
            admin || (!cliente && bodegaId > 0 && bodegaOf(row) == bodegaId) ||
                clientIds.contains(safeString(row, "id_cliente")) || saleIds.contains(safeString(row, "id_venta"))
        }.map { safeString(it, "id_cartera") }.filter { it.isNotBlank() }.toSet()
        val liquidationIds = localRows(context, "liquidaciones_dia").filter { row ->
            admin || (bodegaId > 0 && bodegaOf(row) == bodegaId)
        }.map { safeString(it, "id_liquidacion") }.filter { it.isNotBlank() }.toSet()
        val index = LocalUserScopeIndex(bodegaId, user.idCliente.toString(), clientIds, saleIds, carteraIds, liquidationIds)
        LocalUserScopeMemoryCache.entries[cacheKey] = LocalUserScopeMemoryCache.Entry(signature, index)
        return index
    }
}

/** The rows of table that the user may see locally: the same rules LocalDb applies to sync_down arrays. */
fun filterByUserScope(table: String, rows: List<JSONObject>, user: SessionUser, context: Context): List<JSONObject> {
    // Admins, and tables outside LocalDb's scoped list, come back unchanged without building the
    // index.
    if (isAdminUser(user) || table !in LocalDb.userScopedTableNames()) return rows
    val scope = localUserScopeIndex(context, user)
    val bodegaId = scope.bodegaId
    // Client users never match by bodega, only through the id sets, even when they carry a bodega
    // id.
    val usesBodegaScope = bodegaId > 0 && !isClienteUser(user)
    fun bodegaMatch(row: JSONObject) = usesBodegaScope && safeString(row, "id_bodega").toIntOrNull() == bodegaId
    fun has(ids: Set<String>, row: JSONObject, key: String) = ids.contains(safeString(row, key))
    // Tables filtered only by bodega return an empty list for users without bodega scope, client
    // users included; a scoped table not named here falls to the last branch and is returned
    // whole.
    return when (table) {
        "clientes" -> rows.filter { has(scope.clientIds, it, "id_cliente") || bodegaMatch(it) }
        "pedidos_pendientes", "ventas", "pedidos_entregas" -> rows.filter { bodegaMatch(it) || has(scope.clientIds, it, "id_cliente") }
        "empleados", "precios_zona", "inventario_actual", "ug_gastos", "liquidaciones_dia" ->
            if (usesBodegaScope) rows.filter { bodegaMatch(it) } else emptyList()
        "liquidaciones_soportes", "liquidaciones_abonos" ->
            if (usesBodegaScope) rows.filter { bodegaMatch(it) || has(scope.liquidationIds, it, "id_liquidacion") } else emptyList()
        "ventas_firmas", "ventas_detalle", "ventas_vacios_recibidos" -> rows.filter { bodegaMatch(it) || has(scope.saleIds, it, "id_venta") }
        "movimientos_inv", "prestamos_pendientes" -> if (usesBodegaScope) rows.filter {
            // Movements and loans match when either end is the user's bodega, e.g. a transfer from
            // bodega 4 to bodega 2 is seen by users of both.
            safeString(it, "id_bodega_origen").toIntOrNull() == bodegaId || safeString(it, "id_bodega_destino").toIntOrNull() == bodegaId
        } else emptyList()
        "abonos" -> if (usesBodegaScope) rows.filter { bodegaMatch(it) || has(scope.carteraIds, it, "id_cartera") }
            else rows.filter { has(scope.carteraIds, it, "id_cartera") }
        "cartera_cuotas" -> rows.filter { bodegaMatch(it) || has(scope.carteraIds, it, "id_cartera") || has(scope.saleIds, it, "id_venta") }
        "cartera" -> rows.filter {
            bodegaMatch(it) || has(scope.carteraIds, it, "id_cartera") || has(scope.clientIds, it, "id_cliente") || has(scope.saleIds, it, "id_venta")
        }
        else -> rows
    }
}
