/*
 * Collection rows with per-day totals, the server's row count, a truncated flag and a warning.
 */
package com.dalbedex.uragases

import org.json.JSONObject

data class LiquidationCollectionsResult(
    val rows: List<JSONObject>,
    val totalsByDay: Map<String, Double>,
    val serverRowCount: Int,
    val truncated: Boolean,
    val warning: String
)
