/*
 * Wraps a realtime channel so it can be unsubscribed through a suspend invoke call.
 */
package com.evmevik.app.data.remote.db

import io.github.jan.supabase.realtime.RealtimeChannel

import kotlinx.coroutines.CoroutineScope

internal class ChannelUnsubscriber(
    private val channel: RealtimeChannel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        channel.unsubscribe()
    }
}
