/*
 * Gives the text shown for a pair option, usable as a function value.
 */
package com.dalbedex.uragases

internal object PairLabel : (Pair<String, String>) -> String {
        /**
         * Returns the first element, while the form stores the second one.
         */
        override fun invoke(it: Pair<String, String>) = it.first
}
