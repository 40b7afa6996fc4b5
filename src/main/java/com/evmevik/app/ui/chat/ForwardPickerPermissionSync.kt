/*
 * Starts a contact sync through ContactRepository with the given context.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import com.evmevik.app.data.remote.db.ContactRepository

internal suspend fun syncContactsOnPermission(context: Context) {
    ContactRepository.syncContacts(context)
}
