/*
 * Adapts a per-item key function to index lookups over a list.
 */
package com.dalbedex.uragases

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
