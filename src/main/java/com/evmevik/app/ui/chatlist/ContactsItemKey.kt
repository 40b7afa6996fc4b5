/*
 * Turns a per-item key function into a lookup by index over the contacts.
 */
package com.evmevik.app.ui.chatlist

import com.evmevik.app.data.remote.db.HalaContact

class ContactsItemKey(
    private val key: (Any) -> Any,
    private val items: List<HalaContact>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
