/*
 * Retries a suspend operation a fixed number of times with doubling pauses, logging each empty
 * attempt to SyncDebugLog.
 */
package com.evmevik.app.util

import android.content.Context
import kotlinx.coroutines.delay

private const val BACKOFF_ATTEMPTS = 3

/**
 * Runs [operation] until it gives a result, at most [BACKOFF_ATTEMPTS] times, waiting twice as
 * long after each null (1 s, then 2 s); null when no attempt gave one.
 */
suspend fun <T> withBackoff(appContext: Context, tag: String, operation: suspend () -> T?): T? {
    var waitMs = 1_000L
    for (attempt in 1..BACKOFF_ATTEMPTS) {
        // An exception from operation is not caught, so it ends all attempts at once; no pause
        // follows the last null.
        operation()?.let { return it }
        SyncDebugLog.log(appContext, "BACKOFF_NO_RESULT tag=$tag attempt=$attempt")
        if (attempt < BACKOFF_ATTEMPTS) {
            delay(waitMs)
            waitMs *= 2
        }
    }
    return null
}
