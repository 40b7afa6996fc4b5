/*
 * Ends a realtime channel's subscription by suspending on the channel's own unsubscribe call.
 */
package com.evmevik.app.data.remote.db

import io.github.jan.supabase.realtime.RealtimeChannel

internal suspend fun unsubscribeVideoInsertChannel(channel: RealtimeChannel) {
    channel.unsubscribe()
}
