package com.evmevik.app.util

import android.content.Context
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Sync observability helpers.
 * Maps raw exceptions to safe user-facing text; [log] is currently a no-op.
 */
object SyncDebugLog {

    fun log(context: Context, event: String) {
        // Intentionally empty.
    }

    fun safeUserMessage(context: Context, e: Exception, tag: String): String {
        // The raw class and message go only to the log and are never returned to the caller.
        val shape = "${e::class.simpleName}: ${e.message}"
        log(context, "$tag raw_error=$shape")
        // Both listed network exceptions are IOExceptions, so every IOException gets the
        // connection text.
        return when (e) {
            is UnknownHostException,
            is SocketTimeoutException,
            is IOException,
            -> "No internet connection. Please check your connection and try again."
            else -> "Something went wrong. Please try again."
        }
    }
}
