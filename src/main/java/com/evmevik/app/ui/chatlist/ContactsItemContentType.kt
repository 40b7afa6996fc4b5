/*
 * Adapts a per-item content-type function into a lookup by index over fixed contacts.
 */
package com.evmevik.app.ui.chatlist

import com.evmevik.app.data.remote.db.HalaContact

class ContactsItemContentType(
    private val contentType: (Any) -> Any,
    private val items: List<HalaContact>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
