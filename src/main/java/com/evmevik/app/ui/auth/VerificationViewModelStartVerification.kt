package com.evmevik.app.ui.auth

import android.content.Context

import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.auth.ConfirmVerificationResponse
import com.evmevik.app.data.remote.auth.GatewayApi
import com.evmevik.app.data.remote.auth.HalaAuthApi
import com.evmevik.app.data.remote.db.ContactRepository
import com.evmevik.app.data.remote.db.UserRepository
import com.evmevik.app.util.CallDetector
import com.evmevik.app.util.CountryProvider
import com.evmevik.app.util.PhoneNumberUtils

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.realtime.realtime

import java.io.IOException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * Local time to the millisecond, followed by the raw epoch millis in parentheses.
 */
private fun verificationTimestamp(): String {
    val now = System.currentTimeMillis()
    val pretty = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date(now))
    return "$pretty ($now)"
}

/**
 * Full reverse-verification flow:
 * 1. Validate the typed number.
 * 2. Start the gateway call and wait for the incoming verification call.
 * 3. Confirm the detected caller number with the gateway, retrying on network errors.
 * 4. Create and import the session, then make sure the user and contacts exist.
 *
 * Every error ends in an Error state instead of escaping the coroutine.
 */
internal suspend fun VerificationViewModel.runVerification(
    rawTypedNumber: String,
    selectedCountryIso: String,
    context: Context
) {
    try {
        // 1. Convert the typed number to E.164 (required for the gateway and auth).
        val internationalNumber = PhoneNumberUtils.toInternationalFormat(rawTypedNumber, selectedCountryIso)
        if (internationalNumber == null) {
            state = VerificationState.Error("That doesn't look like a valid phone number.")
            return
        }

        state = VerificationState.WaitingForCall

        // 2. Start the gateway call and wait for the incoming call's number.
        val debugLog = CallDetector.SynchronizedDebugLog()
        val detectedNumber = AtomicReference<String?>(null)
        val verificationSessionId = Ref.ObjectRef<String>()
        val startError = Ref.ObjectRef<Exception?>()
        // The scope returns only once detection has finished or been cancelled, so no listener
        // outlives this step; a queued call's status poll ends with it. It yields null when the
        // start call throws or no call is detected.
        val rawDetectedNumber: String? = coroutineScope {
            rawDetectedNumber(this, context, debugLog, internationalNumber, verificationSessionId, detectedNumber, this@runVerification, startError)
                .also { coroutineContext.cancelChildren() }
        }

        // Checked before rawDetectedNumber because a failed start also leaves that null, and each
        // case needs its own message.
        if (startError.element != null) {
            state = VerificationState.Error("Could not start verification. Please try again.", debugLog.toString())
            return
        }
        if (rawDetectedNumber == null) {
            state =
                VerificationState.Error(
                    "We didn't detect the verification call. Please try again.",
                    debugLog.toString()
                )
            return
        }
        // Copied to a val because the Ref's field, written by rawDetectedNumber, rules out a smart
        // cast.
        val sessionId = verificationSessionId.element
        if (sessionId == null) {
            state = VerificationState.Error("Could not start verification. Please try again.", debugLog.toString())
            return
        }

        // E.164 of the number that called in: try the current network's region first,
        // then the region the user selected.
        val networkCountry = CountryProvider.getCurrentNetworkRegionCode(context)
        // The detected number may lack a country code, so the current network's region is tried
        // first, then the selected one.
        val userE164 = PhoneNumberUtils.toInternationalFormat(rawDetectedNumber, networkCountry)
            ?: PhoneNumberUtils.toInternationalFormat(rawDetectedNumber, selectedCountryIso)
        if (userE164 == null) {
            state = VerificationState.Error("Could not read the incoming call's number. Please try again.")
            return
        }

        // 3. Ask the gateway to validate the detected number.
        state = VerificationState.ConfirmingCall

        // Up to 5 attempts, 2s after each network failure: right after the call
        // the device may briefly have no usable connection.
        var verificationResponse: ConfirmVerificationResponse? = null
        var lastError: Exception? = null
        // Only UnknownHostException and IOException are retried. Any other exception leaves the
        // loop and reaches the outer catch. The delay also runs after the fifth failure, so
        // repeated failures wait up to 10 seconds in total.
        for (attempt in 1..5) {
            try {
                verificationResponse = GatewayApi.confirmVerification(sessionId, userE164)
                lastError = null
                break
            } catch (e: UnknownHostException) {
                lastError = e
                debugLog.appendLine(
                    "[" + verificationTimestamp() + "] confirmVerification attempt " + attempt +
                        " failed (no internet, likely still reconnecting after call) - retrying"
                )
                delay(2000L)
            } catch (e: IOException) {
                lastError = e
                debugLog.appendLine(
                    "[" + verificationTimestamp() + "] confirmVerification attempt " + attempt +
                        " failed (network error) - retrying"
                )
                delay(2000L)
            }
        }

        // Networking failed even after retries.
        if (verificationResponse == null) {
            // Prefer the last exception's description and fall back to the collected debug log.
            val details = lastError?.let { describeError(it) } ?: debugLog.toString()
            state =
                VerificationState.Error(
                    "No internet connection. Please check your connection and try again.",
                    details
                )
            return
        }
        // A null verified counts as a failure, not a success.
        if (verificationResponse.verified != true) {
            state =
                VerificationState.Error(
                    verificationResponse.reason ?: "Verification failed. Please try again."
                )
            return
        }

        // 4. Create the session (verification is proven).
        state = VerificationState.CreatingSession

        // The session is created for the typed number, not for userE164.
        val sessionResponse = HalaAuthApi.createSessionForVerifiedPhone(internationalNumber)
        if (sessionResponse.error != null || sessionResponse.token_hash == null) {
            state =
                VerificationState.Error(
                    sessionResponse.error ?: "Could not create your session."
                )
            return
        }

        // Exchange the token for a real session; its error is kept for the debug view.
        val (verifyResponse, verifyError) = HalaAuthApi.verifyTokenHash(sessionResponse.token_hash)

        if (verifyResponse.access_token == null || verifyResponse.refresh_token == null) {
            state =
                VerificationState.Error(
                    "Could not verify your session.",
                    verifyError
                )
            return
        }

        // Hand the session to the SDK so Realtime can authenticate with it.
        val supabaseInstance = SupabaseClient.client
        val authPlugin = supabaseInstance.auth
        authPlugin.importSession(
            UserSession(
                accessToken = verifyResponse.access_token,
                refreshToken = verifyResponse.refresh_token,
                expiresIn = verifyResponse.expires_in ?: 3600L,
                tokenType = verifyResponse.token_type ?: "bearer",
                user = null
            )
        )
        // The session was imported with user = null. This call fetches the user and stores it in
        // the session.
        authPlugin.retrieveUserForCurrentSession(updateSession = true)

        // Realtime is given the access token directly instead of relying on the import.
        supabaseInstance.realtime.setAuth(verifyResponse.access_token)

        // Persist the session so we stay logged in, then make sure the user
        // and contacts rows exist.
        val authUserId = sessionResponse.auth_user_id
        if (authUserId == null) {
            state = VerificationState.Error("Could not determine your account id.")
            return
        }
        // Fully qualified because the imported UserSession is the SDK class used above.
        com.evmevik.app.util.UserSession.setCachedUserId(context, authUserId)
        com.evmevik.app.util.UserSession.setCachedAccessToken(context, verifyResponse.access_token)

        UserRepository.ensureUserExists(authUserId, internationalNumber)

        // Sync the address book; a failure here doesn't block sign-in.
        try {
            ContactRepository.syncContacts(context, true)
        } catch (_: Exception) {
        }

        state = VerificationState.Success
    } catch (networkError: UnknownHostException) {
        val debugLog = describeError(networkError)
        state = VerificationState.Error("No internet connection. Please check your connection and try again.", debugLog)
    } catch (ioError: IOException) {
        val debugLog = describeError(ioError)
        state = VerificationState.Error("Network error. Please check your connection and try again.", debugLog)
    } catch (e: CancellationException) {
        // Leaving the screen cancels the flow; that is no error to show.
        throw e
    } catch (unknownError: Exception) {
        val fallbackMessage = "Something went wrong. Please try again."
        // The exception's own message is shown to the user when present.
        val message = unknownError.message ?: fallbackMessage
        val debugLog = describeError(unknownError)
        state = VerificationState.Error(message, debugLog)
    }
}
