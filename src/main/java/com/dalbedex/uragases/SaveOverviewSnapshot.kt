/*
 * Saves the confirmed cartera overview for the user and bodega scope. It then builds a new
 * dashboard summary for the same scope from a copy of the stored one. Day-bound counters are
 * dropped when the stored day is not serverDay. Debt, credit and order totals are taken from the
 * overview, and the result is saved under serverDay.
 */
package com.dalbedex.uragases

import android.content.Context
import org.json.JSONObject

// Guarda el resumen de cartera y actualiza con sus totales el resumen guardado del dashboard.
internal suspend fun saveOverviewSnapshot(
    context: Context,
    user: SessionUser,
    overviewScopeBodega: Int,
    serverDay: String,
    confirmedOverview: JSONObject
) {
    LocalDb.saveCarteraOverview(context, user, overviewScopeBodega, serverDay, confirmedOverview)
    val previousDashboard = LocalDb.loadDashboardSummary(context, user, overviewScopeBodega)
    // Parsing the string gives a separate copy to edit; with no stored summary the edits start
    // from an empty object.
    val dashboardSeed = (previousDashboard?.data?.toString()?.let { JSONObject(it) } ?: JSONObject()).apply {
        // A missing previous summary also counts as a different day, so both cylinder counters are
        // removed.
        if (previousDashboard?.day != serverDay) {
            remove("cilindros_salieron_hoy")
            remove("cilindros_entraron_hoy")
        }
        // When this is true, stored sales and collection figures are kept and are cleared only on
        // a new day; otherwise they come from the overview, with 0.0 for absent keys.
        if (dashboardUsesOnlyOwnDailySalesAndCollections(user)) {
            if (previousDashboard?.day != serverDay) {
                remove("ventas_dia")
                remove("ventas_credito_dia")
                remove("cobros_dia")
                remove("recaudos_credito_hoy")
            }
        } else {
            put("ventas_dia", confirmedOverview.optDouble("ventas_contado_mixto_hoy", 0.0))
            put("ventas_credito_dia", confirmedOverview.optDouble("ventas_credito_hoy", 0.0))
            put("cobros_dia", confirmedOverview.optDouble("recaudos_hoy", 0.0))
            // This key and cobros_dia both take recaudos_hoy.
            put("recaudos_credito_hoy", confirmedOverview.optDouble("recaudos_hoy", 0.0))
        }
        put("deuda_activa", confirmedOverview.optDouble("deuda_activa", 0.0))
        put("creditos_activos", confirmedOverview.optInt("creditos_activos", 0))
        put("pedidos_pendientes", confirmedOverview.optInt("pedidos_pendientes", 0))
        put("dashboard_date", serverDay)
        put("actor_valid", true)
        put("_snapshot_day", serverDay)
        put("_snapshot_saved_at", currentDate())
    }
    LocalDb.saveDashboardSummary(context, user, overviewScopeBodega, serverDay, dashboardSeed)
}
