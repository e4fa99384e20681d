/*
 * Sorts pairs descending by their second string; first elements are ignored.
 */
package com.dalbedex.uragases

class PairSecondDescComparator : Comparator<Pair<*, String>> { override fun compare(a: Pair<*, String>, b: Pair<*, String>): Int = compareValues(b.second, a.second) }
