/*
 * Turns an item-to-content-type function into a lookup by index over items.
 */
package com.evmevik.app.ui.chat

class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
