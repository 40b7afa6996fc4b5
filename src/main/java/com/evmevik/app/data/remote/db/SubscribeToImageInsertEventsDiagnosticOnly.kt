package com.evmevik.app.data.remote.db

import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.MessageRepository.MessageImageRow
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
 * Diagnostic-only. Subscribes to Postgres changes on the `message_images` table and emits
 * the message id and image URL of each inserted row. Rows that fail to decode are skipped.
 */
internal suspend fun ProducerScope<Pair<String, String>>.subscribeToImageInsertEventsDiagnosticOnly() {
    val realtime = SupabaseClient.client.realtime
    // A fresh UUID per call keeps concurrent diagnostic subscriptions on separate topics.
    val channelId = "image-inserts-diagnostic-${UUID.randomUUID()}"
    val channel = realtime.channel(channelId)
    // The change flow must be registered on the channel before subscribing.
    val changeFlow = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
        table = "message_images"
    }
    val postgresCollectJob = launch {
        changeFlow
            .collect { action ->
                if (action !is PostgresAction.Insert) return@collect
                runCatching {
                    val row = action.decodeRecord<MessageImageRow>()
                    // trySend does not suspend and its result is ignored, so a full or closed
                    // channel silently loses the pair.
                    trySend(row.message_id to row.image_url)
                }
            }
    }
    channel.subscribe(blockUntilSubscribed = false)
    awaitClose {
        postgresCollectJob.cancel()
        // The close block cannot suspend, so unsubscribe is launched separately.
        launch(NonCancellable) { channel.unsubscribe() }
    }
}
