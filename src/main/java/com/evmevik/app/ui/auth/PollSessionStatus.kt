/*
 * Asks the gateway for the session status until it reports the caller number to expect, or until
 * the scope is cancelled. The number is then published through the shared AtomicReference. Each
 * poll and each failure is written to the debug log, stamped with the time from ts.
 */
package com.evmevik.app.ui.auth

import com.evmevik.app.data.remote.auth.GatewayApi
import com.evmevik.app.data.remote.auth.StartVerificationResponse
import com.evmevik.app.util.CallDetector
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Polls the gateway every 2.5 seconds until it reports the caller number to expect,
 * then stores it in [currentExpectedNumber].
 */
internal suspend fun CoroutineScope.pollSessionStatus(
    currentExpectedNumber: AtomicReference<String?>,
    startResponse: StartVerificationResponse,
    debugLog: CallDetector.SynchronizedDebugLog,
    ts: () -> String
) {
    // Polling also stops if anything else sets the reference first.
    while (isActive && currentExpectedNumber.get() == null) {
        // The wait comes before each request, so the first status check happens about 2.5 s after
        // the loop starts.
        delay(2500)
        try {
            val statusResp = GatewayApi.getSessionStatus(startResponse.session_token)
            debugLog.appendLine("[" + ts() + "] session-status poll: queued=" + statusResp.queued + ", expected_caller_number=" + statusResp.expected_caller_number)
            val expNum = statusResp.expected_caller_number
            // A number counts only once the session is no longer queued; a queued response that
            // already carries a number keeps the loop going.
            if (!statusResp.queued && expNum != null) {
                currentExpectedNumber.set(expNum)
            }
        } catch (e: Exception) {
            // Errors are only logged, so the loop retries on the next tick.
            debugLog.appendLine("[" + ts() + "] session-status poll failed: " + e.message)
        }
    }
}
