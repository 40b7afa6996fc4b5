/*
 * Detects the phone number of the next incoming call by combining call-state listeners with
 * polling of the system call log. waitForIncomingCall first records the newest incoming, rejected,
 * missed or blocked call log row as a baseline, then registers one listener per active SIM. The
 * first real state change on any SIM starts a single polling coroutine, which queries for rows
 * newer than that baseline. The poller completes a shared CompletableDeferred with a row matching
 * the expected caller, or with the newest new row once a grace period or its attempts run out. The
 * waiting side awaits that deferred under a timeout and, however it exits, unregisters every
 * listener and cancels the poller.
 */
package com.evmevik.app.util

import android.content.Context
import android.database.Cursor
import android.os.Build
import android.provider.CallLog
import android.telephony.PhoneStateListener
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

object CallDetector {

    /**
     * One call log row: the raw number string and the DATE column, which is epoch milliseconds, so
     * it compares directly with the baseline date.
     */
    internal data class CallLogEntry(
        val number: String,
        val date: Long
    )

    /**
     * Exactly one of the two listener fields is set, chosen by API level at registration, so
     * unregisterAll calls only the matching unregister API.
     */
    private data class Registration(
        val telephonyManager: TelephonyManager,
        val legacyListener: PhoneStateListener?,
        val modernCallback: TelephonyCallback?
    )

    /** Thread-safe debug log. */
    class SynchronizedDebugLog {
        /**
         * The buffer doubles as the lock, so lines written from the polling IO thread and from the
         * listener callbacks never interleave mid-line.
         */
        private val sb = StringBuilder()

        fun appendLine(line: String) {
            synchronized(sb) {
                sb.append(line).append('\n')
            }
        }

        override fun toString(): String {
            synchronized(sb) {
                return sb.toString()
            }
        }
    }

    /** Formats the current system clock for timestamps in the debug log. */
    internal fun ts(): String {
        // A fresh SimpleDateFormat is built per call because that class is not thread-safe and ts
        // is called from several threads; the raw milliseconds are appended so log lines line up
        // with call log DATE values.
        val now = System.currentTimeMillis()
        return SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date(now)) + " ($now)"
    }

    /** Returns the most recent incoming, rejected, missed or blocked call log entry, or null if none is found. */
    private fun getMostRecentCallEntry(context: Context, debugLog: SynchronizedDebugLog? = null): CallLogEntry? {
        var cursor: Cursor? = null
        try {
            // The four placeholders bind the four call types, and DATE DESC puts the newest row
            // first, so only the first row is read.
            cursor = context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE),
                "${CallLog.Calls.TYPE} IN (?, ?, ?, ?)",
                arrayOf(
                    CallLog.Calls.INCOMING_TYPE.toString(),
                    CallLog.Calls.REJECTED_TYPE.toString(),
                    CallLog.Calls.MISSED_TYPE.toString(),
                    CallLog.Calls.BLOCKED_TYPE.toString()
                ),
                "${CallLog.Calls.DATE} DESC"
            )

            // An empty result leaves moveToFirst false and yields null, which the caller turns
            // into a baseline of 0, so every matching row later counts as new.
            if (cursor != null && cursor.moveToFirst()) {
                val numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER)
                val dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE)

                // getColumnIndex returns -1 for a missing column; that case also yields null
                // instead of throwing.
                if (numberIndex >= 0 && dateIndex >= 0) {
                    return CallLogEntry(
                        number = cursor.getString(numberIndex),
                        date = cursor.getLong(dateIndex)
                    )
                }
            }
        } catch (e: SecurityException) {
            // Reading the call log needs READ_CALL_LOG; without it the query throws, which is
            // logged here and turned into a null result.
            debugLog?.appendLine("[${ts()}] SecurityException reading call log (baseline): ${e.message}")
        } finally {
            // Runs on every path, including the early return of a found entry.
            cursor?.close()
        }

        return null
    }

    /** Returns up to 10 incoming, rejected, missed or blocked call log entries newer than [afterDate]. */
    internal fun getCallEntriesAfter(context: Context, afterDate: Long, debugLog: SynchronizedDebugLog? = null): List<CallLogEntry> {
        val results = mutableListOf<CallLogEntry>()
        var cursor: Cursor? = null
        try {
            // DATE > afterDate is strict, so the baseline row itself is never reported as new.
            cursor = context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE),
                "${CallLog.Calls.TYPE} IN (?, ?, ?, ?) AND ${CallLog.Calls.DATE} > ?",
                arrayOf(
                    CallLog.Calls.INCOMING_TYPE.toString(),
                    CallLog.Calls.REJECTED_TYPE.toString(),
                    CallLog.Calls.MISSED_TYPE.toString(),
                    CallLog.Calls.BLOCKED_TYPE.toString(),
                    afterDate.toString()
                ),
                "${CallLog.Calls.DATE} DESC"
            )

            if (cursor != null) {
                val numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER)
                val dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE)

                // The cursor starts before the first row, so moveToNext yields the newest row
                // first; together with DATE DESC the cap keeps the 10 newest rows.
                while (cursor.moveToNext() && results.size < 10) {
                    if (numberIndex >= 0 && dateIndex >= 0) {
                        results.add(
                            CallLogEntry(
                                number = cursor.getString(numberIndex),
                                date = cursor.getLong(dateIndex)
                            )
                        )
                    }
                }
            }
        } catch (e: SecurityException) {
            // The query itself is what throws here, so a missing permission gives an empty list
            // rather than a failure.
            debugLog?.appendLine("[${ts()}] SecurityException reading call log: ${e.message}")
        } finally {
            cursor?.close()
        }

        return results
    }

    /** Lenient phone-number comparison: compares the last up to 9 digits, requiring at least 5. */
    internal fun numbersLikelyMatch(a: String?, b: String?): Boolean {
        // Example: "+1 (555) 123-4567" and "5551234567" become "15551234567" and "5551234567"; n =
        // 9 and both end in "551234567", so they match.
        if (a == null || b == null) return false
        val da = a.filter { it.isDigit() }
        val db = b.filter { it.isDigit() }
        if (da.isEmpty() || db.isEmpty()) return false
        // The shorter number bounds the comparison, so a national number can match its
        // international form.
        val n = minOf(9, da.length, db.length)
        // Numbers with fewer than 5 digits, such as a 4-digit short code, never match anything.
        if (n < 5) return false
        return da.takeLast(n) == db.takeLast(n)
    }

    /** Polls the call log once per second for new entries and completes [result] with the detected number. */
    internal fun CoroutineScope.pollCallLogAsync(
        context: Context,
        previousDate: Long,
        expectedCallerNumberProvider: () -> String?,
        debugLog: SynchronizedDebugLog?,
        result: CompletableDeferred<String>
    ): Job = launch(Dispatchers.IO) {
        var latestEntry: CallLogEntry? = null
        // Wall-clock time at which the first new row appeared; the grace period is measured from
        // here, not from when polling began.
        var firstNewEntrySeenAt: Long? = null
        // 6000 ms: how long the expected number is given to appear after the first new row before
        // the newest row is accepted instead.
        val confirmationTimeoutMs = 3000L + 3000L
        var attempt = 0

        // Up to 120 polls about a second apart; with the caller's default 90 s timeout,
        // cancellation normally ends the loop first.
        while (isActive && attempt < 120 && !result.isCompleted) {
            // Re-read on every attempt, so an expected number that becomes known mid-wait is used
            // from the next poll onward.
            val expectedNumber = expectedCallerNumberProvider()
            // SecurityException is already handled inside the query; any other failure counts as
            // an empty poll and the loop keeps going.
            val entries = try {
                getCallEntriesAfter(context, previousDate, debugLog)
            } catch (e: Exception) {
                debugLog?.appendLine("[${ts()}] Attempt $attempt: getCallEntriesAfter failed: ${e::class.simpleName}: ${e.message}")
                emptyList()
            }

            if (entries.isEmpty()) {
                debugLog?.appendLine("[${ts()}] Poll attempt $attempt: no new rows yet (expected=$expectedNumber)")
            }

            if (entries.isNotEmpty()) {
                debugLog?.appendLine("[${ts()}] Poll attempt $attempt: found ${entries.size} new row(s) after $previousDate (expected=$expectedNumber): ${entries.joinToString(prefix = "[", postfix = "]") { "(${it.number}, ${it.date})" }}")
                
                // maxByOrNull picks the newest row without relying on the query's sort order.
                val mostRecent = entries.maxByOrNull { it.date }
                if (mostRecent != null) {
                    if (firstNewEntrySeenAt == null) {
                        firstNewEntrySeenAt = System.currentTimeMillis()
                    }
                    if (latestEntry == null || mostRecent.date > latestEntry.date) {
                        latestEntry = mostRecent
                    }
                }

                if (expectedNumber != null) {
                    // Any of the up to 10 new rows may match, so the expected caller wins even if
                    // an unrelated call was logged after it.
                    val matching = entries.firstOrNull { numbersLikelyMatch(it.number, expectedNumber) }
                    if (matching != null) {
                        debugLog?.appendLine("[${ts()}] Matched expected caller number directly: ${matching.number}")
                        result.complete(matching.number)
                        return@launch
                    }
                }
            }

            // With no expected number this is the only early exit: if the first new row is seen at
            // time T, the result completes at the first poll at or after T + 6000 ms, roughly
            // seven polls later.
            if (latestEntry != null && firstNewEntrySeenAt != null) {
                if (System.currentTimeMillis() - firstNewEntrySeenAt >= confirmationTimeoutMs) {
                    debugLog?.appendLine("[${ts()}] Grace period elapsed with no confirmed match - falling back to: ${latestEntry.number}")
                    result.complete(latestEntry.number)
                    return@launch
                }
            }

            attempt++
            delay(1000)
        }

        // Reached when attempts run out before the grace period elapsed; if no new row was ever
        // seen, the deferred stays open and the caller's timeout yields null.
        if (!result.isCompleted && latestEntry != null) {
            debugLog?.appendLine("[${ts()}] No confirmed match for expected number - falling back to: ${latestEntry.number}")
            result.complete(latestEntry.number)
        }
    }

    /**
     * LISTEN_NONE detaches a legacy listener; modern callbacks are removed with
     * unregisterTelephonyCallback.
     */
    private fun unregisterAll(registrations: List<Registration>) {
        registrations.forEach { reg ->
            reg.modernCallback?.let { reg.telephonyManager.unregisterTelephonyCallback(it) }
            reg.legacyListener?.let { @Suppress("DEPRECATION") reg.telephonyManager.listen(it, PhoneStateListener.LISTEN_NONE) }
        }
    }

    /**
     * Waits for a call across all active SIMs and returns the detected number from the call log,
     * or null on timeout.
     */
    suspend fun waitForIncomingCall(
        context: Context,
        debugLog: SynchronizedDebugLog? = null,
        timeoutMillis: Long = 90_000L,
        expectedCallerNumberProvider: () -> String? = { null }
    ): String? {
        // Taken before any listener is registered, so a call logged after this point is new; an
        // empty or unreadable log gives a baseline of 0.
        val baseline = getMostRecentCallEntry(context, debugLog)
        val previousDate = baseline?.date ?: 0L

        debugLog?.appendLine("[${ts()}] Before waiting: number=${baseline?.number}, date=$previousDate")

        // On timeout this returns null; the cancellation reaches await below, so the finally block
        // still runs.
        return withTimeoutOrNull(timeoutMillis) {
            // The poller is launched as a child of this scope, so it cannot outlive the wait, and
            // the timeout cancels it along with the await.
            coroutineScope {
                val defaultTm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

                // On API 26+ each active subscription gets its own TelephonyManager via
                // createForSubscriptionId; no subscriptions, a missing permission or any other
                // error falls back to the default SIM only.
                val telephonyManagers = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val subManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
                        val subs = subManager?.activeSubscriptionInfoList
                        if (!subs.isNullOrEmpty()) {
                            subs.map { defaultTm.createForSubscriptionId(it.subscriptionId) }
                        } else {
                            listOf(defaultTm)
                        }
                    } else {
                        listOf(defaultTm)
                    }
                } catch (e: SecurityException) {
                    debugLog?.appendLine("[${ts()}] Could not enumerate SIM subscriptions (${e.message}) - falling back to default SIM only")
                    listOf(defaultTm)
                } catch (e: Exception) {
                    debugLog?.appendLine("[${ts()}] Unexpected error enumerating SIM subscriptions (${e.message}) - falling back to default SIM only")
                    listOf(defaultTm)
                }

                debugLog?.appendLine("[${ts()}] Listening across ${telephonyManagers.size} SIM subscription(s)")

                // Shared result: only the poller completes it, and only the code below awaits it.
                val detected = CompletableDeferred<String>()
                // Only written and logged; no decision depends on it.
                var wasRinging = false
                var pollJob: Job? = null

                fun handleState(simIndex: Int, state: Int) {
                    when (state) {
                        TelephonyManager.CALL_STATE_RINGING -> {
                            wasRinging = true
                            debugLog?.appendLine("[${ts()}] SIM $simIndex - State: RINGING")
                        }
                        TelephonyManager.CALL_STATE_IDLE -> debugLog?.appendLine("[${ts()}] SIM $simIndex - State: IDLE, wasRinging=$wasRinging")
                        TelephonyManager.CALL_STATE_OFFHOOK -> debugLog?.appendLine("[${ts()}] SIM $simIndex - State: OFFHOOK")
                    }
                    // Any state after the ignored initial one starts the poller, including OFFHOOK
                    // and IDLE, and only once across all SIMs; later changes only log.
                    if (pollJob == null) {
                        pollJob = pollCallLogAsync(context, previousDate, expectedCallerNumberProvider, debugLog, detected)
                    }
                }

                val registrations = mutableListOf<Registration>()

                telephonyManagers.forEachIndexed { simIndex, tm ->
                    var isFirstCallback = true

                    // Skips the first callback, which reports the state at registration time.
                    fun dispatchState(state: Int) {
                        if (isFirstCallback) {
                            isFirstCallback = false
                            debugLog?.appendLine("[${ts()}] SIM $simIndex - initial state (ignored): $state")
                            return
                        }
                        handleState(simIndex, state)
                    }

                    debugLog?.appendLine("[${ts()}] Registering call-state listener for SIM $simIndex")
                    // API 31+ uses TelephonyCallback delivered on the main executor; older
                    // versions use the deprecated PhoneStateListener with LISTEN_CALL_STATE.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                            override fun onCallStateChanged(state: Int) = dispatchState(state)
                        }
                        val executor: Executor = context.mainExecutor
                        tm.registerTelephonyCallback(executor, callback)
                        // Recorded so the finally block can detach this exact callback from this
                        // exact manager.
                        registrations.add(Registration(tm, null, callback))
                    } else {
                        @Suppress("DEPRECATION")
                        val listener = object : PhoneStateListener() {
                            @Deprecated("Deprecated in Java")
                            override fun onCallStateChanged(state: Int, phoneNumber: String?) = dispatchState(state)
                        }
                        @Suppress("DEPRECATION")
                        tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
                        registrations.add(Registration(tm, listener, null))
                    }
                }

                debugLog?.appendLine("[${ts()}] All call-state listeners registered")

                try {
                    // Suspends until the poller completes the deferred; if the poller stops
                    // without completing it, this waits until the timeout.
                    val number = detected.await()
                    debugLog?.appendLine("[${ts()}] Detected number: $number")
                    number
                } finally {
                    // Runs on success, timeout and cancellation alike, so no listener stays
                    // registered; pollJob is null if no state change ever arrived.
                    unregisterAll(registrations)
                    pollJob?.cancel()
                }
            }
        }
    }
}
