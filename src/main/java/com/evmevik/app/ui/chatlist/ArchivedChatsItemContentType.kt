/*
 * Adapts a per-item content-type lambda into an index-based lookup over a fixed list.
 */
package com.evmevik.app.ui.chatlist

internal class ArchivedChatsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
