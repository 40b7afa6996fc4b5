package com.evmevik.app.ui.chat

import android.content.Context

import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.remote.db.MessageRepository

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects message ids and, for each one still present in the local database,
 * deletes the message's local media together with its row.
 */
internal class MessageMediaDeleter(
    private val context: Context,
) : FlowCollector<String> {
    /**
     * Each call looks the database instance up again.
     */
    override suspend fun emit(value: String) {
        val database = HalaDatabase.getInstance(context)
        // An id with no local row returns without doing anything, so repeated or already-deleted
        // ids are ignored.
        val msg = database.messageDao().getMessageById(value) ?: return
        MessageRepository.deleteLocalMediaAndRow(context, msg)
    }
}
