package com.evmevik.app.ui.chat

import android.content.Context
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.remote.db.MessageRepository
import kotlinx.coroutines.delay

// Tries up to five times, one second apart, to fetch the message's contact and store it locally.
suspend fun lookupMessageContact(message: MessageEntity, context: Context) {
    repeat(5) {
        val row = MessageRepository.getContactForMessage(message.id)
        if (row != null) {
            HalaDatabase.getInstance(context).messageDao().saveMediaMetadata(
                message.id,
                contactName = row.contact_name,
                contactPhone = row.phone_number
            )
            // Stop retrying after the first save.
            return
        }
        // Also runs after the fifth miss, so a lookup that never finds a row waits five seconds in
        // all.
        delay(1000)
    }
}
