package com.evmevik.app.backup

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Wrapper around Google Identity's AuthorizationClient.
 *
 * Only the `drive.appdata` scope is requested.
 *
 * Flow:
 * 1. [requestDriveAccess] returns one of three outcomes: [AuthOutcome.Success] — the token
 *    is already ours, [AuthOutcome.NeedsConsent] — `intentSender` must be launched,
 *    [AuthOutcome.Failed] — refusal/error.
 * 2. After the return from the consent screen, the result comes through
 *    `getAuthorizationResultFromIntent(data)` — inside [extractTokenFromConsentResult].
 */
object GoogleDriveAuth {

    private val DRIVE_APPDATA_SCOPE = Scope("https://www.googleapis.com/auth/drive.appdata")

    sealed class AuthOutcome {
        /** Access was already granted — we simply get the access token. */
        data class Success(val accessToken: String) : AuthOutcome()

        /** The consent dialog must be shown — hand intentSender to a launcher. */
        data class NeedsConsent(val intentSender: IntentSender) : AuthOutcome()

        /** The user refused or something went wrong. */
        object Failed : AuthOutcome()
    }

    /**
     * Requests access to Drive appData. If no consent is needed, returns
     * [AuthOutcome.Success] with the token without involving the user.
     */
    suspend fun requestDriveAccess(activity: Activity): AuthOutcome {
        val client = Identity.getAuthorizationClient(activity)
        val request = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(DRIVE_APPDATA_SCOPE))
            .build()

        return try {
            suspendCancellableCoroutine { cont ->
                client.authorize(request)
                    .addOnSuccessListener { result ->
                        val outcome = when {
                            // Check for a resolution first: when consent is still needed, no
                            // access token is returned, so testing the token first would report
                            // Failed.
                            result.hasResolution() -> {
                                val sender = result.pendingIntent?.intentSender
                                // A resolution without a pending intent cannot be launched, so it
                                // is treated as Failed instead of throwing.
                                if (sender != null) AuthOutcome.NeedsConsent(sender)
                                else AuthOutcome.Failed
                            }
                            result.accessToken != null ->
                                AuthOutcome.Success(result.accessToken!!)
                            else -> AuthOutcome.Failed
                        }
                        // The cancellation handler is empty because nothing has to be released if
                        // the result arrives after cancellation.
                        cont.resume(outcome) { _, _, _ -> }
                    }
                    .addOnFailureListener {
                        // The failure cause is dropped; every error reaches the caller as the same
                        // Failed value.
                        cont.resume(AuthOutcome.Failed) { _, _, _ -> }
                    }
            }
        } catch (e: Exception) {
            // Exceptions thrown while waiting also become Failed, so this method returns a value
            // and never throws.
            AuthOutcome.Failed
        }
    }

    /**
     * Extracts the access token from the result returned from the consent screen.
     *
     * @param data the Intent with the result, returned by the system.
     * @return the token, or null if there is no token or an error occurred.
     */
    fun extractTokenFromConsentResult(activity: Activity, data: Intent?): String? {
        return try {
            // An error in the consent result is thrown here and returned as null.
            val result = Identity.getAuthorizationClient(activity)
                .getAuthorizationResultFromIntent(data)
            result.accessToken
        } catch (e: Exception) {
            null
        }
    }
}
