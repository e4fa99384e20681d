/*
 * Saves a merged dashboard summary, then derives a cartera overview for the same day, starting
 * from the last saved overview. The old overview is copied, today's cuota fields are dropped, and
 * the dashboard totals are written over it. Daily sales and collections are copied in only for
 * users not limited to their own figures. Both saves are keyed by user, bodega and the current day
 * key.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun saveDashboardCarteraSeed(context: Context, user: SessionUser, bodega: Int, merged: JSONObject, dayKey: MutableState<String>) {
    LocalDb.saveDashboardSummary(context, user, bodega, dayKey.value, merged)
    val previousOverview = LocalDb.loadCarteraOverview(context, user, bodega)
    // Copying through the JSON text keeps these edits off the loaded object. With no prior
    // overview, the seed starts empty.
    val carteraSeed = JSONObject((previousOverview?.data ?: JSONObject()).toString()).apply {
        remove("cuotas_hoy")
        remove("valor_cuotas_hoy")
        // Aging buckets only hold for the day the previous overview was saved
        if (previousOverview?.day != dayKey.value) {
            remove("mas_30")
            remove("vencidos")
            remove("sin_vencer")
        }
        put("status", "success")
        put("actor_valid", true)
        put("server_time", currentDate())
        put("creditos_activos", merged.optInt("creditos_activos", 0))
        put("deuda_activa", merged.optDouble("deuda_activa", 0.0))
        put("pedidos_pendientes", merged.optInt("pedidos_pendientes", 0))
        if (dashboardUsesOnlyOwnDailySalesAndCollections(user)) {
            remove("recaudos_hoy")
            remove("ventas_contado_mixto_hoy")
            remove("ventas_credito_hoy")
        } else {
            // Prefers recaudos_credito_hoy and falls back to cobros_dia. If neither key is
            // present, it writes 0.0.
            put("recaudos_hoy", merged.optDouble(if (merged.has("recaudos_credito_hoy")) "recaudos_credito_hoy" else "cobros_dia", 0.0))
            put("ventas_contado_mixto_hoy", merged.optDouble("ventas_dia", 0.0))
            put("ventas_credito_hoy", merged.optDouble("ventas_credito_dia", 0.0))
        }
        put("_snapshot_day", dayKey.value)
        put("_snapshot_saved_at", currentDate())
    }
    LocalDb.saveCarteraOverview(context, user, bodega, dayKey.value, carteraSeed)
}
