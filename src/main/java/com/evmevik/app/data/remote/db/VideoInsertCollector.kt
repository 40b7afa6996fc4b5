package com.evmevik.app.data.remote.db

import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.decodeRecord
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards the message id and video URL of each inserted video row; rows that fail to
 * decode are skipped.
 */
internal class VideoInsertCollector(
    private val sink: ProducerScope<Pair<String, String>>,
) : FlowCollector<PostgresAction> {
    override suspend fun emit(value: PostgresAction) {
        if (value !is PostgresAction.Insert) return
        runCatching {
            val row = value.decodeRecord<MessageRepository.MessageVideoRow>()
            // trySend keeps emit from suspending; with its result ignored, a full or closed sink
            // drops the pair.
            sink.trySend(row.message_id to row.video_url)
        }
    }
}
