package com.evmevik.app.data.remote.db

import android.content.Context

import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.util.SyncDebugLog

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Returns true if the message row still exists on the server.
 */
internal suspend fun messageExists(id: String): Boolean =
    try {
        SupabaseClient.client.from("messages").select {
            filter { eq("id", id) }
        }.decodeList<MessageRow>().firstOrNull() != null
    } catch (_: Exception) {
        // Any failure, whether network or decoding, also yields false, so false does not prove the
        // row is gone.
        false
    }

/**
 * Waits for Auth to finish its own recovery/restoration.
 */
private suspend fun waitForAuthenticatedSession(
    appContext: Context? = null,
    timeoutMs: Long = 60_000L
): Boolean {
    // Fast path: session already available
    if (SupabaseClient.client.auth.currentSessionOrNull() != null) return true

    // The refresh attempt runs only when a context is given. Its errors are only logged, so the
    // wait below still runs.
    if (appContext != null) {
        val beforeExists = SupabaseClient.client.auth.currentSessionOrNull() != null
        SyncDebugLog.log(appContext, "AUTH_EXPERIMENT_BEFORE session=$beforeExists")
        try {
            SupabaseClient.client.auth.retrieveUserForCurrentSession(updateSession = true)
            val afterExists = SupabaseClient.client.auth.currentSessionOrNull() != null
            SyncDebugLog.log(appContext, "AUTH_EXPERIMENT_AFTER session=$afterExists")
        } catch (e: Exception) {
            SyncDebugLog.log(appContext, "AUTH_EXPERIMENT_EXCEPTION type=${e::class.simpleName} message=${e.message}")
        }
    }

    if (appContext != null) {
        SyncDebugLog.log(appContext, "WAIT_FOR_AUTH_SESSION_NOT_READY - waiting for Auth's own recovery")
    }

    // Wait for Auth's own restoration to complete.
    val result = withTimeoutOrNull(timeoutMs) {
        // Statuses are matched by simple class name, so a renamed status class never ends the wait
        // early and it runs to timeout.
        SupabaseClient.client.auth.sessionStatus.first { status ->
            val statusName = status::class.simpleName
            // Wait for a usable session OR a terminal refresh failure state
            // or not authenticated state
            SupabaseClient.client.auth.currentSessionOrNull() != null || 
            statusName == "RefreshFailure" || 
            statusName == "NotAuthenticated"
        }
        // Check final state
        SupabaseClient.client.auth.currentSessionOrNull() != null
    }

    if (appContext != null) {
        SyncDebugLog.log(appContext, "WAIT_FOR_AUTH_SESSION_RESULT recovered=${result == true}")
    }

    // A timeout yields null, which counts as no session.
    return result == true
}
