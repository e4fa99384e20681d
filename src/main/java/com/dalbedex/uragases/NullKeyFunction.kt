/*
 * A key function that ignores its argument and always returns null.
 */
package com.dalbedex.uragases

private object NullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
