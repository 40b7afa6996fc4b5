package com.evmevik.app.ui.auth

import android.content.Context
import com.evmevik.app.util.CallDetector
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

// Waits for the incoming verification call, reading the expected caller number lazily.
internal fun detectDeferred(
    context: Context,
    debugLog: CallDetector.SynchronizedDebugLog,
    currentExpectedNumber: AtomicReference<String?>,
): suspend CoroutineScope.() -> String? = {
    CallDetector.waitForIncomingCall(
        context = context,
        debugLog = debugLog,
        expectedCallerNumberProvider = currentExpectedNumber::get,
    )
}
