/*
 * Adapts a per-item key function into a lookup by index over a list.
 */
package com.evmevik.app.ui.chatlist

internal class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
