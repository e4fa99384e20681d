/*
 * Gathers local dashboard data for one bodega: the bodegas catalog rows, stats built locally for
 * the current day key, and the saved summary, which may be null.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun loadDashboardLocalBundle(context: Context, user: SessionUser, bodega: Int, dayKey: MutableState<String>): Triple<List<JSONObject>, JSONObject, LocalDb.SummarySnapshot?> {
    val bodegasCatalog = localRows(context, "bodegas")
    val fallback = buildLocalDashboardStats(bodega, context, user, dayKey)
    val savedSummary = LocalDb.loadDashboardSummary(context, user, bodega)
    return Triple(bodegasCatalog, fallback, savedSummary)
}
