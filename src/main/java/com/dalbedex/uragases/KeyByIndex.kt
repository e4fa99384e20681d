/*
 * Turns a key function for each item into a key lookup by index over a fixed list.
 */
package com.dalbedex.uragases

private class KeyByIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
