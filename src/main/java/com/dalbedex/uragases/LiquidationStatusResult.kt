/*
 * Holds row objects, registered key strings and the server's row count.
 */
package com.dalbedex.uragases

import org.json.JSONObject

data class LiquidationStatusResult(
    val rows: List<JSONObject>,
    val registeredKeys: Set<String>,
    val serverRowCount: Int
)
