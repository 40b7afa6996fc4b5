package com.evmevik.app.data.remote.db

import com.evmevik.app.data.remote.SupabaseClient
import io.github.jan.supabase.postgrest.from

/**
 * Inserts a message row of type "contact" into the messages table, then the
 * contact's name and phone number into the message_contacts table under the same id.
 */
private class CreateContactMessage(
    private val id: String,
    private val chatId: String,
    private val senderId: String,
    private val contactName: String,
    private val phoneNumber: String
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // The messages row is inserted first, and both rows share id. If the message_contacts
        // insert then throws, the messages row stays without contact details.
        SupabaseClient.client.from("messages")
            .insert(
                listOf(
                    NewMediaMessageInsertWithId(id, chatId, senderId, "contact", "sent", null)
                )
            )

        SupabaseClient.client.from("message_contacts")
            .insert(
                listOf(
                    NewContactRowInsert(
                        message_id = id,
                        contact_name = contactName,
                        phone_number = phoneNumber
                    )
                )
            )
    }
}
