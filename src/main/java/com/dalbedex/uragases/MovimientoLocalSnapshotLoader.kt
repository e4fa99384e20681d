/*
 * Builds a user's local movement snapshot: scoped movement rows, capped, plus the unfiltered
 * bodegas, presentaciones, marcas and clientes tables.
 */
package com.dalbedex.uragases

import android.content.Context

internal fun loadMovimientosSnapshot(
        context: Context,
        user: SessionUser
    ): MovimientoLocalSnapshot {
        val allMovimientos = localRows(context, "movimientos_inv")
        // Filtering comes before the cap, so the 200-row limit counts only rows in the user's
        // scope.
        val scopedMovimientos =
            filterByUserScope("movimientos_inv", allMovimientos, user, context)
        // Only the most recent rows are kept, capped at 200.
        val recentMovimientos = scopedMovimientos.take(
            200
        )
        return MovimientoLocalSnapshot(
            rows = recentMovimientos,
            bodegas = localRows(context, "bodegas"),
            presentaciones = localRows(context, "presentaciones_cilindros"),
            marcas = localRows(context, "marcas"),
            clientes = localRows(context, "clientes")
        )
    }
