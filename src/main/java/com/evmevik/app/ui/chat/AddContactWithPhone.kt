/*
 * Opens the system screen for adding a new contact, with the phone field filled from the number
 * looked up for the chat partner's id.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import android.content.Intent
import android.provider.ContactsContract

import androidx.compose.runtime.MutableState

import com.evmevik.app.data.remote.db.ContactRepository

internal suspend fun addContactWithPhone(
    context: Context,
    otherUserId: MutableState<String?>
) {
    // When the id is null, no lookup runs and phone stays null.
    val phone = otherUserId.value
        ?.let { ContactRepository.getPhoneForUserId(it) }

    val intent = Intent(Intent.ACTION_INSERT).apply {
        type = ContactsContract.Contacts.CONTENT_TYPE
        putExtra(ContactsContract.Intents.Insert.PHONE, phone)
    }
    context.startActivity(intent)
}
