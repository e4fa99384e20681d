/*
 * Sorts JSON rows by a given comparator, then breaks its ties by timestamp oldest first, treating
 * a missing timestamp as 0.
 */
package com.dalbedex.uragases

import org.json.JSONObject

class TimestampThenBy(private val previousComparator: Comparator<JSONObject>) : Comparator<JSONObject> { override fun compare(a: JSONObject, b: JSONObject): Int { val previousCompare = previousComparator.compare(a, b); if (previousCompare != 0) return previousCompare; return compareValues(a.optLong("timestamp", 0L), b.optLong("timestamp", 0L)) } }
