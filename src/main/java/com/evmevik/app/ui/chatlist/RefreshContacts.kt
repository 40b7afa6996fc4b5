package com.evmevik.app.ui.chatlist

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evmevik.app.data.remote.db.ContactRepository

/**
 * Sync errors are swallowed; finally clears the refreshing flag on success, error or cancellation
 * alike.
 */
internal suspend fun refreshContacts(
    context: Context,
    isRefreshing: MutableState<Boolean>,
) {
    isRefreshing.value = true
    try {
        ContactRepository.syncContacts(context)
    } catch (e: Exception) {
        // Sync failures are ignored; the refresh indicator is reset below.
    } finally {
        isRefreshing.value = false
    }
}
