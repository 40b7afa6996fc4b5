/*
 * Writes a document message as a messages row of type document, followed by a message_documents
 * row holding the file's URL, name, size and MIME type. When an insert throws, a select looks for
 * the row that insert meant to create. Finding that row turns the failure into success, so calling
 * again with the same id after a partial send only fills in the missing row.
 */
package com.evmevik.app.data.remote.db

import com.evmevik.app.data.remote.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns

/**
 * Creates a URL-backed document bubble. **Idempotent:** if an insert fails but the row already exists
 * on the server, the failure is ignored instead of surfacing.
 */
suspend fun createDocumentMessage(
    id: String,
    chatId: String,
    senderId: String,
    caption: String?,
    publicUrl: String,
    fileName: String,
    fileSizeBytes: Long,
    mimeType: String,
) {
    try {
        // A blank or null caption becomes null text, and the row is sent as a single object rather
        // than a list.
        SupabaseClient.client.from("messages").insert(
            NewMediaMessageInsertWithId(
                id = id,
                chat_id = chatId,
                sender_id = senderId,
                message_type = "document",
                status = "sent",
                text = caption?.takeIf { it.isNotBlank() },
            ),
        )
    } catch (e: Exception) {
        val existingMsg =
            try {
                // All columns are selected and decoded as MessageRow, but only whether any row
                // exists decides the outcome.
                SupabaseClient.client.from("messages")
                    .select(Columns.ALL) {
                        filter { eq("id", id) }
                    }
                    .decodeList<MessageRow>()
            } catch (selectError: Exception) {
                // A failed lookup counts as "not found", so the insert error is what surfaces.
                emptyList()
            }.firstOrNull()
        // Rethrow the original insert error only when no row with this id exists, so a retry after
        // a partly failed earlier send still succeeds.
        if (existingMsg == null) throw e
    }

    // This runs only once the message row was inserted or found with the same id.
    try {
        SupabaseClient.client.from("message_documents").insert(
            NewDocumentRowInsert(
                message_id = id,
                document_url = publicUrl,
                document_name = fileName,
                document_size = fileSizeBytes,
                mime_type = mimeType,
            ),
        )
    } catch (e: Exception) {
        val existsDoc =
            try {
                // The lookup filters on message_id alone, so any document row for the message
                // counts, even one with a different URL or name.
                SupabaseClient.client.from("message_documents")
                    .select(Columns.ALL) {
                        filter { eq("message_id", id) }
                    }
                    .decodeList<MessageDocumentExists>()
            } catch (selectError: Exception) {
                // A lookup error is swallowed here too, so the caller sees the document insert's
                // error, not the select's.
                emptyList()
            }.firstOrNull()
        // The same rule applies: an existing document row for this message means success.
        if (existsDoc == null) throw e
    }
}
