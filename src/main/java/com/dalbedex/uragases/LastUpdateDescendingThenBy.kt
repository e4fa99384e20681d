/*
 * Orders JSON rows by the given comparator and breaks its ties newest first, reading last_update,
 * else timestamp, else 0.
 */
package com.dalbedex.uragases

import org.json.JSONObject

class LastUpdateDescendingThenBy(private val previousComparator: Comparator<JSONObject>) : Comparator<JSONObject> { override fun compare(a: JSONObject, b: JSONObject): Int { val previousCompare = previousComparator.compare(a, b); if (previousCompare != 0) return previousCompare; return compareValues(b.optLong("last_update", b.optLong("timestamp", 0L)), a.optLong("last_update", a.optLong("timestamp", 0L))) } }
