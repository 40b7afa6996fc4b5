/*
 * Turns an item-to-key function into a lookup by index; out-of-range indexes throw.
 */
package com.evmevik.app.ui.chat

class ItemsKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
