/*
 * Orders chat list items newest first by comparing their lastMessageTime strings in reverse; a
 * null time counts as an empty string, so such items sort last.
 */
package com.evmevik.app.data.remote.db

internal class ChatListTimeDescendingComparator : Comparator<ChatListItem> {
    override fun compare(a: ChatListItem, b: ChatListItem): Int =
        compareValues(b.lastMessageTime ?: "", a.lastMessageTime ?: "")
}
