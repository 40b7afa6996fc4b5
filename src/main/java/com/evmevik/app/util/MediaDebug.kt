/*
 * Logs a media-timeline line through SyncDebugLog with the stage and the media id's last 30
 * characters.
 */
package com.evmevik.app.util

import android.content.Context
import android.os.SystemClock

object MediaDebug {
    fun log(context: Context, mediaId: String, stage: String, extra: String = "") {
        // Time since boot, so it compares stages but is not wall-clock time.
        val elapsed = SystemClock.elapsedRealtime()
        SyncDebugLog.log(context, "MEDIA_TIMELINE mediaId=${mediaId.takeLast(30)} stage=$stage elapsed=$elapsed $extra")
    }
}
