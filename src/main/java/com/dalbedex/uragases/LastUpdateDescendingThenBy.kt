package com.dalbedex.uragases

import org.json.JSONObject

import kotlin.comparisons.compareValues

/**
 * Ties are broken newest first by last_update, falling back to timestamp and then to 0 when
 * absent.
 */
class LastUpdateDescendingThenBy(private val previousComparator: Comparator<Any>) : Comparator<Any> { override fun compare(a: Any, b: Any): Int { val previousCompare = previousComparator.compare(a, b); if (previousCompare != 0) return previousCompare; val objB = b as JSONObject; val objA = a as JSONObject; return compareValues(objB.optLong("last_update", objB.optLong("timestamp", 0L)), objA.optLong("last_update", objA.optLong("timestamp", 0L))) } }
