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
 * Realtime subscription on the `messages` table for [chatId]. No history is loaded here —
 * this only forwards [PostgresAction.Insert] and [PostgresAction.Update] rows that belong
 * to the chat. Rows that fail to decode are skipped.
 */
internal suspend fun ProducerScope<MessageRepository.MessageEvent>.subscribeToMessageEvents(chatId: String) {
    val realtime = SupabaseClient.client.realtime
    // The random suffix gives each call its own channel topic, so two subscriptions to the same
    // chat never share or tear down one channel.
    val channelId = "messages-$chatId-${UUID.randomUUID()}"
    val channel = realtime.channel(channelId)
    // The change flow must be registered on the channel before subscribing.
    val changeFlow = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
        table = "messages"
    }
    val postgresCollectJob = launch {
        changeFlow
            .collect { action ->
                runCatching {
                    // Decode failures are swallowed by runCatching; trySend never suspends, so a
                    // full or closed channel drops the event.
                    when (action) {
                        is PostgresAction.Insert -> {
                            val row = action.decodeRecord<MessageRow>()
                            // The flow is filtered only by table, so every messages row arrives
                            // here; rows from other chats are dropped.
                            if (row.chat_id == chatId) {
                                trySend(MessageRepository.MessageEvent.New(row))
                            }
                        }

                        is PostgresAction.Update -> {
                            val row = action.decodeRecord<MessageRow>()
                            if (row.chat_id == chatId) {
                                trySend(MessageRepository.MessageEvent.Updated(row))
                            }
                        }

                        else -> Unit
                    }
                }
            }
    }
    // Returns without waiting for the join, so changes made before the server confirms may be
    // missed.
    channel.subscribe(blockUntilSubscribed = false)
    awaitClose {
        postgresCollectJob.cancel()
        // The close block cannot suspend, so the suspending unsubscribe runs in its own coroutine.
        launch(NonCancellable) { channel.unsubscribe() }
    }
}
