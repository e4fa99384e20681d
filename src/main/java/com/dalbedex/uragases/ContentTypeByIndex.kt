/*
 * Turns a content type function for each item into a lookup by index over a fixed list.
 */
package com.dalbedex.uragases

private class ContentTypeByIndex(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
