/*
 * Turns realtime Postgres insert events into (message id, audio URL) pairs sent to a producer
 * channel; other actions are skipped.
 */
package com.evmevik.app.data.remote.db

import io.github.jan.supabase.decode
import io.github.jan.supabase.realtime.PostgresAction

import kotlin.Pair

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class AudioInsertCollector(
    private val callbackScope: ProducerScope<Pair<String, String>>
) : FlowCollector<PostgresAction> {
    override suspend fun emit(value: PostgresAction) {
        if (value is PostgresAction.Insert) {
            try {
                val row = value.serializer.decode<MessageRepository.MessageAudioRow>(value.record.toString())
                // A null audio_url returns from emit before trySend, so rows without audio send
                // nothing.
                callbackScope.trySend(Pair(row.message_id, row.audio_url ?: return))
            } catch (_: Exception) {
                // ignore rows that fail to decode
            }
        }
    }
}
