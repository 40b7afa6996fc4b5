/*
 * Checks the in-memory auth session and refreshes it when it expires within five minutes or has
 * already expired. It then pushes the current access token to the local cache and to the realtime
 * client. The public entry point holds one mutex for the whole check, and the refresh step takes a
 * second mutex inside it, so the two locks are always taken in that order. Failures are logged and
 * returned as false, except cancellation, which propagates.
 */
package com.evmevik.app.util

import android.content.Context

import com.evmevik.app.data.remote.SupabaseClient

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.realtime.realtime

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serialized auth session recovery.
 */
object SessionRecovery {

    /** Only call `refreshCurrentSession()` when expiry is within this window (5 minutes). */
    private const val REFRESH_IF_EXPIRING_WITHIN_MS = 300_000L

    /**
     * Held for the whole of refreshIfPossible, so concurrent callers inspect and update the
     * session one at a time.
     */
    private val sessionRecoveryMutex = Mutex()

    /**
     * Taken only in refreshSerialized, which refreshIfPossible calls while already holding
     * sessionRecoveryMutex.
     */
    private val refreshMutex = Mutex()

    /**
     * Serialized `refreshCurrentSession()`; returns true on success.
     */
    private suspend fun refreshSerialized(context: Context, reason: String): Boolean =
        refreshMutex.withLock {
            try {
                SupabaseClient.client.auth.refreshCurrentSession()
                true
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not swallowed as a failed refresh.
                throw e
            } catch (e: Exception) {
                SyncDebugLog.log(
                    context,
                    "SESSION_RECOVERY_REFRESH_EXCEPTION reason=$reason type=${e::class.simpleName} message=${e.message}"
                )
                false
            }
        }

    /** @return true if a session remains usable. */
    suspend fun refreshIfPossible(context: Context, reason: String): Boolean =
        sessionRecoveryMutex.withLock {
            try {
                val client = SupabaseClient.client
                // Waits for initialization so that a session restored from storage is visible
                // before the null check.
                client.auth.awaitInitialization()
                val session = client.auth.currentSessionOrNull()
                if (session == null) {
                    SyncDebugLog.log(context, "SESSION_RECOVERY skipped (no session in memory) reason=$reason")
                    false
                } else {
                    val nowMs = System.currentTimeMillis()
                    val expMs = session.expiresAt.toEpochMilliseconds()
                    // Negative once the session has expired. For example, an expiry ten minutes
                    // away gives 600000, which is above 300000, so no refresh happens; two minutes
                    // away gives 120000, which triggers a refresh.
                    val msUntilExpiry = expMs - nowMs

                    if (msUntilExpiry > REFRESH_IF_EXPIRING_WITHIN_MS) {
                        // Token valid for a while — do not call refresh.
                        val token = client.auth.currentAccessTokenOrNull()
                        if (token != null) {
                            UserSession.setCachedAccessToken(context, token)
                        }
                        client.realtime.setAuth(token)
                        true
                    } else {
                        // Expiring within 5 min or already expired — refresh once (serialized).
                        val ok = refreshSerialized(context, reason)
                        if (ok) {
                            // Read after the refresh so that the cache and realtime receive the
                            // new token.
                            val token = client.auth.currentAccessTokenOrNull()
                            if (token != null) {
                                UserSession.setCachedAccessToken(context, token)
                            }
                            client.realtime.setAuth(token)
                            SyncDebugLog.log(context, "SESSION_RECOVERY refreshed reason=$reason")
                            true
                        } else {
                            SyncDebugLog.log(context, "SESSION_RECOVERY refresh failed reason=$reason")
                            false
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SyncDebugLog.log(
                    context,
                    "SESSION_RECOVERY failed reason=$reason error=${e::class.simpleName}"
                )
                false
            }
        }
}
