/*
 * Turns inserts into the public message_videos table into a flow of (message_id, video_url) pairs
 * over a Supabase realtime channel. The change flow is collected in a child coroutine that is set
 * up before subscribing, and closing the flow tears down both.
 */
package com.evmevik.app.data.remote.db

import com.evmevik.app.data.remote.SupabaseClient
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch

fun MessageRepository.subscribeToVideoInsertEventsDiagnosticOnly(): Flow<Pair<String, String>> = callbackFlow {
    // The random suffix gives each collector its own channel name.
    val channel = SupabaseClient.client.realtime.channel("video-inserts-diagnostic-${UUID.randomUUID()}")
    val changes = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
        table = "message_videos"
    }
    val job = launch {
        changes.collect { action ->
            when (action) {
                is PostgresAction.Insert -> {
                    // Record values are JSON elements whose toString keeps quotes, hence trim;
                    // rows missing either field are skipped.
                    val msgId = action.record["message_id"]?.toString()?.trim('"') ?: return@collect
                    val videoUrl = action.record["video_url"]?.toString()?.trim('"') ?: return@collect
                    // trySend never suspends; the pair is dropped if the buffer is full or closed.
                    trySend(msgId to videoUrl)
                }
                else -> Unit
            }
        }
    }
    channel.subscribe()
    awaitClose {
        job.cancel()
        // NonCancellable lets unsubscribe finish while the producer scope closes.
        launch(NonCancellable) { channel.unsubscribe() }
    }
}
