/*
 * Models each chat list entry as either a date header or a message.
 */
package com.evmevik.app.ui.chat

import com.evmevik.app.data.local.MessageEntity

sealed class ChatListRow {
    data class DateHeaderRow(val label: String, val realStableId: String) : ChatListRow()
    data class MessageRow(val message: MessageEntity) : ChatListRow()
}
