/*
 * Gathers the cartera screen's data from the local cache alone, with no network call.
 */
package com.dalbedex.uragases

import android.content.Context

/** The local tables the cartera screen shows, each cut to the user's scope. */
internal fun loadCarteraLocalSnapshotFast(context: Context, user: SessionUser): CarteraLocalSnapshot {
    // Every table, bodegas and catalogues included, goes through filterByUserScope; tables it does
    // not scope come back whole.
    fun rows(table: String) = filterByUserScope(table, localRows(context, table), user, context)
    return CarteraLocalSnapshot(
        cartera = rows("cartera"),
        clientes = rows("clientes"),
        abonos = rows("abonos"),
        ventas = rows("ventas"),
        cuotas = rows("cartera_cuotas"),
        pedidos = rows("pedidos_pendientes"),
        presentaciones = rows("presentaciones_cilindros"),
        marcas = rows("marcas"),
        precios = rows("precios_zona"),
        bodegas = rows("bodegas")
    )
}
