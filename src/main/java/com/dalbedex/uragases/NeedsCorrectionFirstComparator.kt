package com.dalbedex.uragases

import org.json.JSONObject

import kotlin.comparisons.compareValues

/**
 * The arguments are swapped, so rows flagged needs_correction come first; a missing flag counts as
 * false.
 */
class NeedsCorrectionFirstComparator : Comparator<Any> { override fun compare(a: Any, b: Any): Int = compareValues((b as JSONObject).optBoolean("needs_correction", false), (a as JSONObject).optBoolean("needs_correction", false)) }
