/*
 * Decides at startup whether the user can skip phone verification, from the auth client's session
 * and the values cached through UserSession. The init block starts two coroutines in
 * viewModelScope. The first only logs each session status change. The second waits for auth
 * initialization, polls briefly for a session, sets state, caches the user id and token, and
 * refreshes the user. A device with a cached user id is shown Success at once and drops back to
 * Idle only if both the live session and that cache have disappeared. startVerification passes
 * typed input to runVerification, and forceReVerification signs out, clears the cache and returns
 * to Idle.
 */
package com.evmevik.app.ui.auth

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.util.SyncDebugLog
import com.evmevik.app.util.UserSession
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.realtime.realtime
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds the verification flow's state and drives the automatic auth check.
 */
class VerificationViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Starts as CheckingExistingSession until a cached user id or the startup coroutine decides.
     * Compose observes it as snapshot state, and the internal setter lets other code in the module
     * advance the flow.
     */
    var state: VerificationState by mutableStateOf<VerificationState>(VerificationState.CheckingExistingSession)
        internal set

    /**
     * Startup timing trace, for debugging.
     */
    var startupDebugLog by mutableStateOf("")
        /**
         * Each entry is appended with a leading newline, so the text begins with a line break;
         * times are milliseconds since debugT0.
         */
        private set

    init {
        // Shared base timestamp, so elapsed times from both startup coroutines are measured from
        // view model creation.
        val debugT0 = System.currentTimeMillis()

        viewModelScope.launch {
            try {
                // collect suspends for the life of viewModelScope; this coroutine only logs and
                // never changes state.
                SupabaseClient.client.auth.sessionStatus.collect { status ->
                    val elapsed = System.currentTimeMillis() - debugT0
                    when (status) {
                        is SessionStatus.Initializing -> {
                            val logLine = "AUTH_STATE: Initializing at ${elapsed}ms"
                            SyncDebugLog.log(getApplication(), logLine)
                        }
                        is SessionStatus.Authenticated -> {
                            val source = status.source.toString()
                            // Only the first 8 characters of the user id reach the log.
                            val userIdPrefix = status.session.user?.id?.take(8) ?: "null"
                            val expiresAt = status.session.expiresAt?.toString() ?: "null"
                            val logLine = "AUTH_STATE: Authenticated at ${elapsed}ms " +
                                "source=$source user=$userIdPrefix expiresAt=$expiresAt"
                            SyncDebugLog.log(getApplication(), logLine)
                        }
                        is SessionStatus.NotAuthenticated -> {
                            val isSignOut = status.isSignOut.toString()
                            val logLine = "AUTH_STATE: NotAuthenticated at ${elapsed}ms isSignOut=$isSignOut"
                            SyncDebugLog.log(getApplication(), logLine)
                        }
                        else -> {}
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation, when the scope is cleared, is not logged as a
                // collection failure.
                throw e
            } catch (e: Exception) {
                SyncDebugLog.log(
                    getApplication(),
                    "AUTH_STATE_LISTENER failed to collect: ${e::class.simpleName}: ${e.message}",
                )
            }
        }

        // Fast path: a user id cached by an earlier successful start is enough to show Success
        // before any session is known. The second coroutine still runs and may confirm that result
        // or downgrade it.
        val hasPreviouslyVerifiedDevice =
            UserSession.getCachedUserId(getApplication()) != null
        if (hasPreviouslyVerifiedDevice) {
            SyncDebugLog.log(
                getApplication(),
                "AUTH_STARTUP device previously verified - opening app immediately, checking session in background",
            )
            state = VerificationState.Success
        }

        viewModelScope.launch {
            SyncDebugLog.log(getApplication(), "AUTH_STARTUP init started")
            startupDebugLog += "\nbefore awaitInitialization: ${System.currentTimeMillis() - debugT0}ms"

            try {
                // A failure is logged and swallowed, so startup goes on to read whatever session
                // the client holds.
                SupabaseClient.client.auth.awaitInitialization()
            } catch (awaitError: Exception) {
                SyncDebugLog.log(
                    getApplication(),
                    "AUTH_STARTUP awaitInitialization THREW: ${awaitError::class.simpleName}: ${awaitError.message}",
                )
            }

            val afterAwaitMs = System.currentTimeMillis() - debugT0
            startupDebugLog += "\nafter awaitInitialization: ${afterAwaitMs}ms"

            var existingSession = SupabaseClient.client.auth.currentSessionOrNull()
            // Read once here; the fallback below relies on this snapshot rather than a fresh read.
            val cachedUserId = UserSession.getCachedUserId(getApplication())
            val hasCachedToken = UserSession.getCachedAccessToken(getApplication()) != null
            SyncDebugLog.log(
                getApplication(),
                "AUTH_STARTUP awaitInitialization completed after ${afterAwaitMs}ms " +
                    "currentSessionOrNull=${existingSession != null} " +
                    "user=${existingSession?.user?.id?.take(8)} " +
                    "expiresAt=${existingSession?.expiresAt} " +
                    "cachedUserIdPresent=${cachedUserId != null} " +
                    "cachedTokenPresent=$hasCachedToken",
            )
            startupDebugLog += "\nsession check done: ${System.currentTimeMillis() - debugT0}ms"

            var retryAttempt = 0
            val maxDeviceLockedRetries = 3

            // Up to 3 extra polls 800 ms apart, adding at most about 2.4 s. For example, if the
            // session appears on the second poll, retryAttempt is 2 and the loop exits.
            while (existingSession == null && retryAttempt < maxDeviceLockedRetries) {
                delay(800L)
                existingSession = SupabaseClient.client.auth.currentSessionOrNull()
                retryAttempt++
                SyncDebugLog.log(
                    getApplication(),
                    "AUTH_STARTUP retry attempt=$retryAttempt sessionFound=${existingSession != null}",
                )
            }

            if (existingSession == null) {
                if (cachedUserId != null) {
                    SyncDebugLog.log(
                        getApplication(),
                        "AUTH_STARTUP no live session but device previously verified - opening app",
                    )
                    state = VerificationState.Success
                    // A separate coroutine, so the refresh doesn't delay this one, which returns
                    // right after.
                    viewModelScope.launch {
                        runCatching {
                            SupabaseClient.client.auth.refreshCurrentSession()
                            SyncDebugLog.log(
                                getApplication(),
                                "AUTH_STARTUP background refresh succeeded",
                            )
                        }.onFailure {
                            SyncDebugLog.log(
                                getApplication(),
                                "AUTH_STARTUP background refresh failed: ${it::class.simpleName}: ${it.message}",
                            )
                            // The cached id was non-null moments earlier, so this falls back to
                            // Idle only if that cache was removed meanwhile and no live session
                            // exists.
                            val isStillVerified = SupabaseClient.client.auth.currentSessionOrNull() != null ||
                                UserSession.getCachedUserId(getApplication()) != null
                            if (!isStillVerified) {
                                state = VerificationState.Idle
                            }
                        }
                    }
                } else {
                    SyncDebugLog.log(
                        getApplication(),
                        "AUTH_STARTUP no session found and never verified on this device - showing verification screen",
                    )
                    // With no session and no cached id, the verification screen is shown.
                    state = VerificationState.Idle
                }
                // Skips the caching and user refresh below, which need a live session.
                return@launch
            }

            // Success is set before the network call so the UI doesn't wait. Caching the id and
            // token next gives the following startup its fast path.
            state = VerificationState.Success
            existingSession.user?.id?.let { UserSession.setCachedUserId(getApplication(), it) }
            existingSession.accessToken?.let { UserSession.setCachedAccessToken(getApplication(), it) }

            try {
                startupDebugLog += "\nbefore retrieveUser: ${System.currentTimeMillis() - debugT0}ms"
                // Fetches the user for the stored session and updates the client's session. The
                // access token read afterwards is then handed to realtime.
                SupabaseClient.client.auth.retrieveUserForCurrentSession(updateSession = true)
                startupDebugLog += "\nafter retrieveUser: ${System.currentTimeMillis() - debugT0}ms"

                val freshAccessToken = SupabaseClient.client.auth.currentAccessTokenOrNull()
                SupabaseClient.client.realtime.setAuth(freshAccessToken)
                startupDebugLog += "\nafter setAuth: ${System.currentTimeMillis() - debugT0}ms"
            } catch (refreshThrowable: Exception) {
                // The failure is recorded only in startupDebugLog; state stays Success.
                startupDebugLog += "\nrefresh failed: ${refreshThrowable::class.simpleName} at ${System.currentTimeMillis() - debugT0}ms"
            }
        }
    }

    /**
     * Builds a summary from the qualified class name and message. Only for a ktor
     * ResponseException does it append the HTTP status and body; it suspends because reading the
     * body suspends. If the body can't be read, placeholder text replaces it instead of
     * propagating the error.
     */
    internal suspend fun describeError(throwable: Throwable): String {
        val throwableFullName = throwable::class.qualifiedName
        val summary = "$throwableFullName: ${throwable.message}"
        if (throwable !is ResponseException) {
            return summary
        }
        val responseBody = try {
            throwable.response.bodyAsText()
        } catch (bodyReadFailure: Exception) {
            "(could not read response body: ${bodyReadFailure.message})"
        }
        return "$summary\nHTTP status: ${throwable.response.status}\nResponse body: $responseBody"
    }

    /**
     * Runs in viewModelScope, so the verification is cancelled when the view model is cleared.
     * regionCode and rawNumber map onto runVerification's selectedCountryIso and rawTypedNumber.
     */
    fun startVerification(
        context: Context,
        regionCode: String,
        rawNumber: String,
    ) {
        viewModelScope.launch {
            runVerification(
                rawTypedNumber = rawNumber,
                selectedCountryIso = regionCode,
                context = context
            )
        }
    }

    /**
     * Changes only the UI state; the session and cached values are left as they are.
     */
    fun resetToIdle(){
        state = VerificationState.Idle
    }

    fun forceReVerification(context: Context) {
        viewModelScope.launch {
            try {
                // A failed sign-out is logged but still ends in cache clearing and Idle;
                // cancellation is rethrown instead.
                SupabaseClient.client.auth.signOut()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SyncDebugLog.log(
                    context,
                    "AUTH forceReVerification sign-out failed: ${e::class.simpleName}: ${e.message}",
                )
            }
            // Cleared after the sign-out attempt, whether or not it succeeded.
            UserSession.clearCachedSession(context)
            state = VerificationState.Idle
        }
    }
}
