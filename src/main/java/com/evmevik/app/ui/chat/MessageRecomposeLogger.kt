/*
 * Callback that writes one SyncDebugLog line with the message id, its pending flag, the
 * v2StillActive value fixed at construction, and the size and item states of sendItems.
 */
package com.evmevik.app.ui.chat

import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.local.SendItemEntity
import com.evmevik.app.util.SyncDebugLog

internal class MessageRecomposeLogger(
    private val context: android.content.Context,
    private val message: MessageEntity,
    private val v2StillActive: Boolean,
    private val sendItems: androidx.compose.runtime.State<List<SendItemEntity>>,
) : () -> Unit {
    override fun invoke() {
        // sendItems.value is read at each call, so the logged size and states come from the latest
        // list rather than from the one present at construction.
        SyncDebugLog.log(
            context,
            "MESSAGE_ITEM_RECOMPOSE messageId=${message.id} isPending=${message.isPending} v2StillActive=$v2StillActive sendItemsSize=${sendItems.value.size} sendItemStates=${sendItems.value.map { it.state }}",
        )
    }
}
