/*
 * Cancels one album send item by handing its item id to the send queue manager.
 */
package com.evmevik.app.ui.chat

import android.content.Context

import com.evmevik.app.data.local.SendItemEntity
import com.evmevik.app.util.SendQueueManager

suspend fun cancelAlbumSendItem(context: Context, entity: SendItemEntity) {
    SendQueueManager.cancelSendItem(context, entity.itemId)
}
