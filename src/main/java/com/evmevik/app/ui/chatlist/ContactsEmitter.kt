/*
 * Turns each emitted list of stored contact entities into HalaContact objects and writes them into
 * a Compose state. Each emission replaces the whole list.
 */
package com.evmevik.app.ui.chatlist

import androidx.compose.runtime.MutableState
import com.evmevik.app.data.local.ContactEntity
import com.evmevik.app.data.remote.db.HalaContact
import kotlinx.coroutines.flow.FlowCollector

private class ContactsEmitter(
    private val contactsState: MutableState<List<HalaContact>>,
) : FlowCollector<List<ContactEntity>> {
    override suspend fun emit(value: List<ContactEntity>) {
        // The mapping keeps the list order and copies four fields by name.
        contactsState.value = value.map {
            HalaContact(
                userId = it.userId,
                phone = it.phone,
                name = it.name,
                isOnHala = it.isOnHala,
            )
        }
    }
}
