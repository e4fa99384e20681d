/*
 * Tracks cylinders lent between bodegas and still owed. Each loan line is identified by its
 * operation group, presentación, marca and estado label. Pending loans are either derived from
 * local PRESTAR movements minus REGRESAR PRESTADOS movements, or taken from the server and reduced
 * by returns still queued locally. Server-derived rows are stored in prestamos_pendientes, and
 * every result is narrowed to the loans touching the user's bodega.
 */
package com.dalbedex.uragases

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** One pending-loan reference: the loan's operation plus presentación, marca and estado. */
private fun pendingLoanKey(grupo: String, row: JSONObject): String =
    listOf(grupo, safeString(row, "id_presentacion"), safeString(row, "id_marca"), estadoCilindroLabel(safeString(row, "estado_cilindro"))).joinToString("|")

/** An admin sees every loan; anyone else the loans whose lending or borrowing bodega is theirs. */
fun filterPendingLoansByUser(rows: List<JSONObject>, user: SessionUser): List<JSONObject> =
    if (isAdminUser(user)) rows
    else rows.filter {
        // A non-admin with no bodega (idBodega 0 or less) sees no loans at all.
        user.idBodega > 0 && (safeString(it, "id_bodega_origen").toIntOrNull() == user.idBodega || safeString(it, "id_bodega_destino").toIntOrNull() == user.idBodega)
    }

/** The loans (PRESTAR) in the user's local movements, less what REGRESAR PRESTADOS movements brought back. */
fun derivePendingLoansFromLocalMovements(context: Context, user: SessionUser): List<JSONObject> {
    // Only the movements within the user's scope are considered, so loans outside it are never
    // counted.
    val movimientos = filterByUserScope("movimientos_inv", localRows(context, "movimientos_inv"), user, context)
    // LinkedHashMap keeps the loans in the order their first PRESTAR line appeared.
    val loans = LinkedHashMap<String, JSONObject>()
    movimientos.filter { safeString(it, "tipo_movimiento").equals("PRESTAR", true) }.forEach { m ->
        val grupo = safeString(m, "grupo_operacion")
        // The first movement for a key is copied, so the local movement rows are not changed, and
        // both counters start at 0.
        val loan = loans.getOrPut(pendingLoanKey(grupo, m)) { JSONObject(m.toString()).put("cantidad_prestada", 0).put("cantidad_devuelta", 0) }
        // Several PRESTAR lines sharing a key add up; for example, 3 and 2 give cantidad_prestada
        // 5.
        loan.put("cantidad_prestada", loan.optInt("cantidad_prestada") + safeString(m, "cantidad").toSafeInt())
    }
    // A return finds its loan by putting its grupo_prestamo in the group slot of the key; returns
    // with no matching loan are ignored.
    movimientos.filter { safeString(it, "tipo_movimiento").equals("REGRESAR PRESTADOS", true) }.forEach { m ->
        loans[pendingLoanKey(safeString(m, "grupo_prestamo"), m)]?.let { it.put("cantidad_devuelta", it.optInt("cantidad_devuelta") + safeString(m, "cantidad").toSafeInt()) }
    }
    // For example, prestada 5 and devuelta 2 give pendiente 3 and the loan stays. A loan returned
    // in full gives 0 and is dropped.
    return loans.values.onEach { it.put("cantidad_pendiente", it.optInt("cantidad_prestada") - it.optInt("cantidad_devuelta")) }
        .filter { it.optInt("cantidad_pendiente") > 0 }
}

/** Server rows less the returns still waiting in the local queue, so a queued return is not undone. */
private fun pendingLoansLessQueuedReturns(context: Context, rows: List<JSONObject>): List<JSONObject> {
    // Deep copies, so the caller's server rows keep their original cantidad_pendiente.
    val out = rows.map { JSONObject(it.toString()) }
    // If two rows share a key, associateBy keeps the last one, and only that row is reduced.
    val byKey = out.associateBy { pendingLoanKey(safeString(it, "grupo_operacion"), it) }
    LocalDb.getActions(context).toObjectList().filter { it.optString("action") == "inventory_move" }
        .mapNotNull { it.optJSONObject("payload") }
        .filter { safeString(it, "tipo_movimiento").equals("REGRESAR PRESTADOS", true) }
        .forEach { payload ->
            val lines = (payload.optJSONArray("llenas") ?: JSONArray()).toObjectList() + (payload.optJSONArray("vacias") ?: JSONArray()).toObjectList()
            // Both the full and the empty lines of a queued return reduce the loan they match.
            lines.forEach { line ->
                byKey[pendingLoanKey(safeString(payload, "grupo_prestamo"), line)]?.let {
                    // Several queued returns for the same loan accumulate; for example, pending 4
                    // minus queued 1 and 2 leaves 1.
                    it.put("cantidad_pendiente", safeString(it, "cantidad_pendiente").toSafeInt() - safeString(line, "cantidad").toSafeInt())
                }
            }
        }
    // Rows whose queued returns cover everything they owe are dropped.
    return out.filter { safeString(it, "cantidad_pendiente").toSafeInt() > 0 }
}

/** The server's pending loans replace the local "prestamos_pendientes" cache; returns the user's share. */
fun replacePendingLoanServerCachePreservingQueue(context: Context, user: SessionUser, remote: List<JSONObject>): List<JSONObject> {
    // The whole cache is replaced, not merged, by the server rows after queued returns are
    // subtracted.
    val rows = pendingLoansLessQueuedReturns(context, remote)
    LocalDb.saveConfig(context, "prestamos_pendientes", JSONArray(rows).toString())
    return filterPendingLoansByUser(rows, user)
}

/** A server search result replaces the same references in the cache, keeping the rest; returns the user's share of the result. */
fun mergePendingLoanSearchCachePreservingQueue(context: Context, user: SessionUser, remote: List<JSONObject>): List<JSONObject> {
    val found = pendingLoansLessQueuedReturns(context, remote)
    // Keys come from the raw server rows, so a reference fully covered by queued returns is still
    // removed from the cache rather than left stale.
    val keys = remote.map { pendingLoanKey(safeString(it, "grupo_operacion"), it) }.toSet()
    // Cached rows outside the search are kept as stored, without subtracting queued returns again.
    val kept = localRows(context, "prestamos_pendientes").filter { pendingLoanKey(safeString(it, "grupo_operacion"), it) !in keys }
    LocalDb.saveConfig(context, "prestamos_pendientes", JSONArray(found + kept).toString())
    return filterPendingLoansByUser(found, user)
}
