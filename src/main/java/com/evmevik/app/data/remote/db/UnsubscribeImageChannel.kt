/*
 * Suspends while the given realtime channel unsubscribes.
 */
package com.evmevik.app.data.remote.db

import io.github.jan.supabase.realtime.RealtimeChannel

suspend fun unsubscribeImageChannel(channel: RealtimeChannel) {
    channel.unsubscribe()
}
