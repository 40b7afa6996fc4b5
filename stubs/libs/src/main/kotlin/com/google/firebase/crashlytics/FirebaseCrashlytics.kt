// Stand-in for Firebase Crashlytics, which no registry here serves: the members the app calls. It
// keeps the breadcrumb log and custom keys in memory and writes recorded exceptions, with them, to
// the device log instead of sending a report.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    private val breadcrumbs = ArrayDeque<String>()
    private val keys = linkedMapOf<String, String>()

    @Synchronized
    fun log(message: String) {
        // Keeps the last 64 messages, whereas Crashlytics caps its log at 64 kB and drops older
        // entries.
        if (breadcrumbs.size == MAX_LOG_LINES) breadcrumbs.removeFirst()
        breadcrumbs.addLast(message)
    }

    @Synchronized fun setCustomKey(key: String, value: String) { keys[key] = value }
    @Synchronized fun setCustomKey(key: String, value: Int) { keys[key] = value.toString() }
    @Synchronized fun setCustomKey(key: String, value: Long) { keys[key] = value.toString() }
    @Synchronized fun setCustomKey(key: String, value: Boolean) { keys[key] = value.toString() }

    @Synchronized
    fun recordException(throwable: Throwable) {
        Log.w(TAG, "non-fatal: keys=$keys log=${breadcrumbs.joinToString(" | ")}", throwable)
    }

    companion object {
        private const val TAG = "Crashlytics"
        private const val MAX_LOG_LINES = 64
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
