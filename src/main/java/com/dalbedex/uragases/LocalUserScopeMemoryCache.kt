/*
 * Holds scope indexes per string key, each tagged with a signature string, plus per-key lock
 * objects.
 */
package com.dalbedex.uragases

import java.util.concurrent.ConcurrentHashMap

internal object LocalUserScopeMemoryCache {
    data class Entry(
        val signature: String,
        val index: LocalUserScopeIndex
    )

    val entries = ConcurrentHashMap<String, Entry>()
    val locks = ConcurrentHashMap<String, Any>()
}
