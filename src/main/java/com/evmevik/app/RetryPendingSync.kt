/*
 * Retries pending sync operations through the message repository using the application context.
 */
package com.evmevik.app

import com.evmevik.app.data.remote.db.MessageRepository

suspend fun retryPendingSync(activity: MainActivity) {
    MessageRepository.retryPendingSyncOperations(activity.applicationContext)
}
