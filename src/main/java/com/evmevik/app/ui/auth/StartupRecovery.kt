package com.evmevik.app.ui.auth

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.util.SessionRecovery
import com.evmevik.app.util.SyncDebugLog
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.RefreshFailureCause
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Decides at startup whether the stored Supabase session is still usable.
 *
 * First tries one refresh through [SessionRecovery]. If that does not succeed, waits
 * up to 10 seconds for a terminal session status. A RefreshFailure gets one more
 * refresh attempt after a short delay; a network failure then leaves the app usable,
 * any other failure (or NotAuthenticated) marks the session as expired.
 */
internal suspend fun VerificationViewModel.runStartupRecovery() {
    // Try to refresh the stored session ourselves before waiting on the SDK status.
    val refreshed = SessionRecovery.refreshIfPossible(getApplication(), reason = "startup")
    // On success this returns without assigning state, so the current state stays as it is.
    if (refreshed) {
        return
    }
    // On timeout terminalStatus is null, neither branch below matches, and state is left
    // unchanged.
    val terminalStatus = withTimeoutOrNull(10_000) {
        SupabaseClient.client.auth.sessionStatus
            .first { status ->
                val statusName = status::class.simpleName
                // Statuses are matched by their simple class name. A present session ends the wait
                // whatever the status is.
                SupabaseClient.client.auth.currentSessionOrNull() != null ||
                statusName == "RefreshFailure" ||
                statusName == "NotAuthenticated"
            }
    }
    val finalStatusName = terminalStatus?.let { it::class.simpleName }
    if (finalStatusName == "RefreshFailure") {
        // The RefreshFailure may be stale: wait 2s and do one fresh retry before expiring.
        SyncDebugLog.log(getApplication(), "AUTH_STARTUP RefreshFailure may be stale - attempting one fresh retry before expiring")
        delay(2000)
        val retryRefreshed = SessionRecovery.refreshIfPossible(getApplication(), reason = "startup_retry")
        // A session that appears despite a failed retry still counts as recovered and falls
        // through to Success.
        if (!retryRefreshed && SupabaseClient.client.auth.currentSessionOrNull() == null) {
            // still no session -- check if this is a network issue
            val currentStatus = SupabaseClient.client.auth.sessionStatus.value
            // The cause comes from the status after the retry, not from terminalStatus. If the
            // status is no longer RefreshFailure, the cause is null and the session is treated as
            // expired.
            val retryCause = (currentStatus as? SessionStatus.RefreshFailure)?.cause
            if (retryCause is RefreshFailureCause.NetworkError) {
                // Network failure -- leave app usable. SessionRecovery will retry on reconnect.
                SyncDebugLog.log(getApplication(), "AUTH_STARTUP fresh retry failed due to network - leaving app usable, SessionRecovery will retry on reconnect")
                state = VerificationState.Success
            } else {
                // Non-network failure after a delay and a real retry call -- genuinely expired.
                SyncDebugLog.log(getApplication(), "AUTH_STARTUP fresh retry also failed - session genuinely unrecoverable")
                FirebaseCrashlytics.getInstance().apply {
                    setCustomKey("session_expired_path", "refresh_failure_non_network")
                    // finalStatusName is always "RefreshFailure" in this branch, so the fallback
                    // is not reached.
                    setCustomKey("session_expired_status", finalStatusName ?: "unknown")
                    recordException(Exception("SESSION_EXPIRED: fresh retry failed, non-network cause, session genuinely unrecoverable"))
                }
                state = VerificationState.SessionExpired
            }
        } else {
            // Fresh retry succeeded or a session is present
            SyncDebugLog.log(getApplication(), "AUTH_STARTUP fresh retry succeeded - session recovered")
            state = VerificationState.Success
        }
    } else if (finalStatusName == "NotAuthenticated") {
        // NotAuthenticated gets no retry and goes straight to SessionExpired.
        SyncDebugLog.log(getApplication(), "AUTH_STARTUP session unrecoverable status=$finalStatusName")
        FirebaseCrashlytics.getInstance().apply {
            setCustomKey("session_expired_path", "not_authenticated")
            setCustomKey("session_expired_status", finalStatusName)
            recordException(Exception("SESSION_EXPIRED: status=NotAuthenticated, no retry attempted"))
        }
        state = VerificationState.SessionExpired
    }
}
