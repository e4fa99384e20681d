/*
 * Keeps the parsed rows of local tables in memory, keyed by table version, and preloads them on
 * request.
 */
package com.dalbedex.uragases

import android.content.Context
import org.json.JSONArray

/** The rows of a local table, parsed once per table version through LocalRowsMemoryCache. */
fun localRows(context: Context, table: String): List<org.json.JSONObject> {
    val version = LocalDb.getConfigVersion(table)
    // Version 0 never takes the lock-free path; under the lock, a stored entry is reused when its
    // version equals the snapshot's.
    LocalRowsMemoryCache.entries[table]?.takeIf { it.version == version && version > 0 }?.let { return it.rows }
    synchronized(LocalRowsMemoryCache.locks.getOrPut(table) { Any() }) {
        val snapshot = LocalDb.getConfigSnapshot(context, table)
        LocalRowsMemoryCache.entries[table]?.takeIf { it.version == snapshot.version }?.let { return it.rows }
        // Unparsable data is cached as an empty list for that version.
        val rows = runCatching { JSONArray(snapshot.data).toObjectList() }.getOrDefault(emptyList())
        LocalRowsMemoryCache.entries[table] = LocalRowsMemoryCache.Entry(snapshot.version, rows)
        return rows
    }
}

/** Reads the tables into memory ahead of the screens that show them. */
fun warmLocalCaches(context: Context, tables: Collection<String>) {
    tables.forEach { localRows(context, it) }
}
