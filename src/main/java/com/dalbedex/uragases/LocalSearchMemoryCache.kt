/*
 * Caches one search key per row for each table, rebuilding all keys whenever the requested version
 * differs from the stored one.
 */
package com.dalbedex.uragases

import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

internal object LocalSearchMemoryCache {
    data class Entry(
        val version: Long,
        val keys: IdentityHashMap<JSONObject, String>
    )

    val entries = ConcurrentHashMap<String, Entry>()
    val locks = ConcurrentHashMap<String, Any>()

    // Search keys are built once per table version and looked up by row identity.
    fun searchKey(
        table: String,
        version: Long,
        allRows: List<JSONObject>,
        row: JSONObject
    ): String {
        /**
         * Fast path without locking: it returns only when the version matches and this exact row
         * object was indexed.
         */
        entries[table]
            ?.takeIf { it.version == version }
            ?.keys
            ?.get(row)
            ?.let { return it }

        val lock = locks.getOrPut(table) { Any() }
        /**
         * Checks again under the per-table lock so that threads missing at the same time build the
         * map only once.
         */
        val entry = synchronized(lock) {
            entries[table]
                ?.takeIf { it.version == version }
                ?: Entry(
                    version = version,
                    keys = IdentityHashMap<JSONObject, String>(allRows.size).apply {
                        allRows.forEach { put(it, it.toString().dropdownSearchKey()) }
                    }
                ).also { entries[table] = it }
        }

        /**
         * Rows missing from allRows, such as equal copies, get a key computed but not stored.
         */
        return entry.keys[row] ?: row.toString().dropdownSearchKey()
    }
}
