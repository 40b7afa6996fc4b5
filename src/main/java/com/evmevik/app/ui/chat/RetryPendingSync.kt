/*
 * Retries queued sync operations, dropping any exception so the caller carries on.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import com.evmevik.app.data.remote.db.MessageRepository

suspend fun retryPendingSync(context: Context) {
    try {
        MessageRepository.retryPendingSyncOperations(context)
    } catch (_: Exception) {
    }
}
