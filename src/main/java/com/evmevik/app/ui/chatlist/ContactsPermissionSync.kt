/*
 * Reads the stored contacts once, then starts a contact sync in the given scope and returns
 * without waiting; any exception the sync throws is swallowed.
 */
package com.evmevik.app.ui.chatlist

import android.content.Context
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.remote.db.ContactRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal suspend fun syncContactsIfPermitted(context: Context, scope: CoroutineScope) {
    val contactCount = HalaDatabase.getInstance(context)
        .contactDao()
        .observeAllContacts()
        .first()
        .size

    // The launched sync outlives this call and is cancelled only with its scope.
    scope.launch {
        try {
            ContactRepository.syncContacts(context)
        } catch (e: Exception) {
            // Sync failures are ignored
        }
    }
}
