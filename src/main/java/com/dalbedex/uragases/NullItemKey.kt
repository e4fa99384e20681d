/*
 * Item function that ignores its argument and always returns null.
 */
package com.dalbedex.uragases

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
