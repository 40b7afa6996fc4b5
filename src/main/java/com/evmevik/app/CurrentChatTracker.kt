/*
 * Tracks the open chat id and throttles cross-navigation reports to at most one per five minutes.
 */
package com.evmevik.app

object CurrentChatTracker {
    var currentOpenChatId: String? = null

    // Simple throttle for cross-navigation capture.
    @Volatile
    private var lastCrossNavReportAtMs: Long = 0L

    fun shouldReportCrossNav(): Boolean {
        val now = System.currentTimeMillis()
        // The first call passes, because the stamp starts at zero.
        if (now - lastCrossNavReportAtMs < 5 * 60 * 1000L) return false
        lastCrossNavReportAtMs = now
        return true
    }
}
