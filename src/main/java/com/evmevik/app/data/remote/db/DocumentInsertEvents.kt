package com.evmevik.app.data.remote.db

import com.evmevik.app.data.remote.SupabaseClient
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.decodeRecord
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * Opens a temporary channel on message_documents and streams insert events as
 * (messageId, documentUrl) pairs.
 * For diagnostic use only — does NOT update any in-memory state.
 */
suspend fun ProducerScope<Pair<String, String>>.documentInsertEvents() {
    // Random suffix gives each call its own channel name, so concurrent diagnostic streams never
    // share one.
    val channelId = "document-inserts-diagnostic-${UUID.randomUUID()}"
    val channel = SupabaseClient.client.realtime.channel(channelId)
    // The change filter is declared before subscribe(), so it is part of the subscription request.
    val changeFlow = channel.postgresChangeFlow<PostgresAction>("public") {
        table = "message_documents"
    }
    val job = launch {
        changeFlow.collect { action ->
            if (action is PostgresAction.Insert) {
                try {
                    val row = action.decodeRecord<MessageRepository.MessageDocumentRow>()
                    // trySend never suspends; an event is dropped if the buffer is full or the
                    // stream is closed.
                    trySend(row.message_id to row.document_url)
                } catch (_: Exception) { /* skip rows that fail to decode */ }
            }
        }
    }
    channel.subscribe()
    awaitClose {
        job.cancel()
        // unsubscribe() suspends and the awaitClose block cannot, so it runs in a new coroutine.
        launch(NonCancellable) { channel.unsubscribe() }
    }
}
