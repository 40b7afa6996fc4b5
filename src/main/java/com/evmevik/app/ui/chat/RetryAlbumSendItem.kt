/*
 * Asks the send queue manager to retry one album send item, identified by its item id.
 */
package com.evmevik.app.ui.chat

import android.content.Context

import com.evmevik.app.data.local.SendItemEntity
import com.evmevik.app.util.SendQueueManager

suspend fun retryAlbumSendItem(context: Context, entity: SendItemEntity) {
    SendQueueManager.retrySendItem(context, entity.itemId)
}
