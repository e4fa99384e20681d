package com.dalbedex.uragases

import org.json.JSONObject

import java.util.concurrent.ConcurrentHashMap

/** Caché RAM por proceso de filas de búsqueda indexadas por id, con una versión por entrada. */
internal object LocalRowLookupMemoryCache {
    data class Entry(
        val version: Long,
        val rowsById: Map<String, JSONObject>
    )

    /**
     * Both maps are concurrent, so entries and per-key lock objects can be used from any thread.
     */
    val entries = ConcurrentHashMap<String, Entry>()
    val locks = ConcurrentHashMap<String, Any>()
}
