/*
 * Runs call detection and the start-verification request concurrently, and returns the number the
 * detector reports, or null when the request throws. The session token and any exception are
 * written into caller-owned Ref holders. The expected caller number is shared through an
 * AtomicReference that the detector reads lazily, so a value set after detection started still
 * reaches it.
 */
package com.evmevik.app.ui.auth

import android.content.Context
import com.evmevik.app.data.remote.auth.GatewayApi
import com.evmevik.app.util.CallDetector
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal suspend fun rawDetectedNumber(
    scope: CoroutineScope,
    context: Context,
    debugLog: CallDetector.SynchronizedDebugLog,
    normalizedNumber: String,
    sessionToken: Ref.ObjectRef<String>,
    currentExpectedNumber: AtomicReference<String?>,
    model: VerificationViewModel,
    startVerificationError: Ref.ObjectRef<Exception?>,
): String? {
    debugLog.appendLine("[${CallDetector.ts()}] Starting call detection (in parallel with start-verification)")
    // Detection is started before the gateway call, so the two run concurrently rather than one
    // after the other.
    val detectDeferred = scope.async { detectDeferred(context, debugLog, currentExpectedNumber)(this) }
    return try {
        debugLog.appendLine("[${CallDetector.ts()}] Calling start-verification")
        val startResp = GatewayApi.startVerification(normalizedNumber)
        sessionToken.element = startResp.session_token
        debugLog.appendLine(
            "[${CallDetector.ts()}] start-verification responded: queued=${startResp.queued}, " +
                "expected_caller_number=${startResp.expected_caller_number}"
        )
        currentExpectedNumber.set(startResp.expected_caller_number)
        // Polling only starts when the gateway queued the request and supplied no caller number.
        // The poller is launched in the scope and never awaited here.
        if (startResp.queued && currentExpectedNumber.get() == null) {
            scope.launch {
                pollSessionStatus(currentExpectedNumber, startResp, debugLog, CallDetector::ts)
                if (currentExpectedNumber.get() != null) {
                    debugLog.appendLine(
                        "[${CallDetector.ts()}] Observed expected_caller_number: " +
                            currentExpectedNumber.get()
                    )
                } else {
                    debugLog.appendLine("[${CallDetector.ts()}] expected_caller_number observer cancelled")
                }
            }
        }
        // The result is whatever detection yields, whether or not polling has finished.
        detectDeferred.await()
    } catch (e: Exception) {
        debugLog.appendLine("[${CallDetector.ts()}] start-verification failed: ${model.describeError(e)}")
        startVerificationError.element = e
        // Detection is cancelled so it stops waiting for a call. Callers tell this null apart from
        // a detection miss by checking startVerificationError.
        detectDeferred.cancel()
        null
    }
}
