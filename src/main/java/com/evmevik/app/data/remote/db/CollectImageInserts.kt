/*
 * Forwards each insert from the realtime change flow to this producer as a (message_id, image_url)
 * pair; other actions and rows that fail to decode are dropped silently.
 */
package com.evmevik.app.data.remote.db

import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.decodeRecord
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow

suspend fun ProducerScope<Pair<String, String>>.collectImageInserts(
    changeFlow: Flow<PostgresAction>
) {
    changeFlow.collect { action ->
        if (action is PostgresAction.Insert) {
            try {
                val row = action.decodeRecord<MessageRepository.MessageImageRow>()
                // trySend never suspends, and its result is discarded.
                trySend(row.message_id to row.image_url)
            } catch (_: Exception) {}
        }
    }
}
