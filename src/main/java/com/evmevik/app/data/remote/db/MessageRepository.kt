package com.evmevik.app.data.remote.db

import android.content.Context

import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.util.SyncDebugLog

import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.decodeRecord
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow

/**
 * Realtime streams for the `message_deletions` and `message_audio` INSERT
 * channels. Each subscription uses its own uniquely named channel; the
 * `channel(name) { }` builder lambda is kept empty and the
 * `postgresChangeFlow` is registered after the builder returns. Row filtering
 * (such as matching `chat_id`) happens client-side inside the collector.
 */
class MessageRepository {

    @kotlinx.serialization.Serializable
    data class MessageDeletionRow(
        val message_id: String,
        val chat_id: String,
    )

    /**
     * audio_url defaults to null so rows without it still decode.
     */
    @kotlinx.serialization.Serializable
    data class MessageAudioRow(
        val message_id: String,
        val storage_key: String,
        val audio_url: String? = null,
    )

    /**
     * Stream of message_ids deleted in [chatId]. Insert-only on
     * message_deletions. A failed subscribe is logged, not thrown.
     */
    fun subscribeToDeletionEvents(
        chatId: String,
        context: Context,
    ): Flow<String> = callbackFlow {
        val client = SupabaseClient.client
        /**
         * The random suffix gives every call its own channel, so two collectors for the same chat
         * never share or clash on a name.
         */
        val channelName = "deletions-${chatId}-${java.util.UUID.randomUUID()}"
        val channel = client.realtime.channel(channelName) { }
        val changes = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
            table = "message_deletions"
        }
        /**
         * The collector is launched and the change flow registered before subscribe(), so inserts
         * arriving just after the channel joins are still delivered.
         */
        val job = launch {
            changes.collect { action ->
                if (action is PostgresAction.Insert) {
                    // A row that fails to decode is skipped without ending the stream.
                    try {
                        val row = action.decodeRecord<MessageDeletionRow>()
                        // Rows from other chats arrive on this channel too and are dropped here.
                        if (row.chat_id == chatId) {
                            trySend(row.message_id)
                        }
                    } catch (_: Exception) {
                    }
                }
            }
        }
        try {
            channel.subscribe()
        } catch (e: Exception) {
            SyncDebugLog.log(
                context,
                "DELETION_EVENTS_SUBSCRIBE_FAILED chatId=$chatId error=${e::class.simpleName}: ${e.message}",
            )
        }
        awaitClose {
            job.cancel()
            // unsubscribe() suspends while this block does not, so it runs in a new coroutine.
            launch { channel.unsubscribe() }
        }
    }

    /**
     * Diagnostic-only subscriber for every INSERT into `message_audio`, with
     * no chat filter. Emits `<storage_key, message_id>` pairs.
     */
    fun subscribeToAudioInsertEventsDiagnosticOnly(): Flow<Pair<String, String>> =
        callbackFlow {
            val client = SupabaseClient.client
            val channelName = "audio-inserts-diagnostic-${java.util.UUID.randomUUID()}"
            val channel = client.realtime.channel(channelName) { }
            val changes = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
                table = "message_audio"
            }
            val job = launch {
                changes.collect { action ->
                    if (action is PostgresAction.Insert) {
                        try {
                            val row = action.decodeRecord<MessageAudioRow>()
                            trySend(row.storage_key to row.message_id)
                        } catch (_: Exception) {
                        }
                    }
                }
            }
            // Unlike the deletion stream, a subscribe failure here propagates and closes the flow.
            channel.subscribe()
            awaitClose {
                job.cancel()
                launch { channel.unsubscribe() }
            }
        }

}
