/*
 * Loops until its coroutine is cancelled at the delay: each pass caches the access token when a
 * session exists, then flushes the push trace.
 */
package com.evmevik.app

import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.util.PushTrace
import com.evmevik.app.util.UserSession

import io.github.jan.supabase.auth.auth

import kotlinx.coroutines.delay

suspend fun pushTraceFlusher(activity: MainActivity) {
    while (true) {
        // Cache the current access token
        val session = SupabaseClient.client.auth.currentSessionOrNull()
        val accessToken = session?.accessToken
        if (accessToken != null) {
            UserSession.setCachedAccessToken(activity, accessToken)
        }
        PushTrace.flush(activity.applicationContext)
        // 5 × 60,000 ms gives five minutes between passes.
        delay(5 * 60_000L)
    }
}
