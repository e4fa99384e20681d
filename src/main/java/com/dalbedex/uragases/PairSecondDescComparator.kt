package com.dalbedex.uragases

import kotlin.Pair
import kotlin.comparisons.compareValues

/**
 * Orders pairs by their String second value, descending; a second value that is not a String
 * throws.
 */
class PairSecondDescComparator : Comparator<Any> { override fun compare(a: Any, b: Any): Int = compareValues((b as Pair<*, *>).second as String, (a as Pair<*, *>).second as String) }
