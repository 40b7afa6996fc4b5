package com.evmevik.app

import androidx.compose.runtime.MutableState
import com.evmevik.app.data.remote.db.ContactRepository

suspend fun syncContactsAndBumpTrigger(activity: MainActivity, contactSyncTrigger: MutableState<Int>) {
    try {
        ContactRepository.syncContacts(activity)
    } catch (e: Exception) {
        return
    }
    // Failures are ignored; the trigger is only bumped after a successful sync
    try {
        // Changing the counter's value lets anything reading this state react after each
        // successful sync.
        contactSyncTrigger.value++
    } catch (e: Exception) {
    }
}
