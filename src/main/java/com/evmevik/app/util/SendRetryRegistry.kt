package com.evmevik.app.util

import android.content.Context

import androidx.compose.runtime.mutableStateListOf

import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks sends that have failed and holds the actions that retry them.
 *
 * [failedMessageIds] is a Compose SnapshotStateList, so UI reading it recomposes
 * automatically when a message fails or is resolved.
 */
object SendRetryRegistry {
    private val retryActions = ConcurrentHashMap<String, () -> Unit>()

    /**
     * Observable list of messageIds whose sends have failed.
     */
    val failedMessageIds = mutableStateListOf<String>()

    fun registerRetryAction(messageId: String, retry: () -> Unit) {
        retryActions[messageId] = retry
    }

    fun markFailed(messageId: String, reason: String = "unknown", context: Context? = null) {
        context?.let { SyncDebugLog.log(it, "SEND_FAILURE messageId=$messageId reason=$reason") }
        // Keeps one entry per message across repeated failures.
        if (messageId !in failedMessageIds) {
            failedMessageIds.add(messageId)
        }
    }

    fun markResolved(messageId: String) {
        failedMessageIds.remove(messageId)
    }

    fun hasRetryAction(messageId: String) = retryActions.containsKey(messageId)

    fun retry(messageId: String) {
        // With no registered action nothing happens, and the message stays in the failed list.
        val action = retryActions[messageId] ?: return
        // Cleared before the action runs, so a failure during the retry can mark it failed again.
        markResolved(messageId)
        action()
    }

    fun retryAll() {
        // Walks a copy, because retry removes ids from the live list.
        failedMessageIds.toList().forEach { retry(it) }
    }
}
