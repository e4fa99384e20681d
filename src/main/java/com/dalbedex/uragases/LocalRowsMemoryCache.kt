/*
 * Holds versioned JSON row lists per string key in concurrent maps, alongside per-key lock
 * objects.
 */
package com.dalbedex.uragases

import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

internal object LocalRowsMemoryCache {
    data class Entry(
        val version: Long,
        val rows: List<JSONObject>
    )

    val entries = ConcurrentHashMap<String, Entry>()
    val locks = ConcurrentHashMap<String, Any>()
}
