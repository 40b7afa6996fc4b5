/*
 * Suspends while the given Supabase realtime channel is unsubscribed.
 */
package com.evmevik.app.data.remote.db

import io.github.jan.supabase.realtime.RealtimeChannel

private suspend fun unsubscribeChatListChannel(channel: RealtimeChannel) {
    channel.unsubscribe()
}
