/*
 * Collects the auth session status flow and writes one debug log line for each status. The line
 * holds the status class name and the milliseconds since startMillis. Only RefreshFailure statuses
 * add a cause: network and server errors are spelled out, and any other cause falls back to
 * toString.
 */
package com.evmevik.app.ui.auth

import com.evmevik.app.util.SyncDebugLog
import io.github.jan.supabase.auth.status.RefreshFailureCause
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * Logs every auth session status change with the time elapsed since [startMillis]
 * and, for refresh failures, the failure cause.
 */
class StatusLogCollector(
    private val viewModel: VerificationViewModel,
    private val startMillis: Long,
) : FlowCollector<SessionStatus> {
    override suspend fun emit(value: SessionStatus) {
        // causeStr stays null for statuses that are not failures and for failures without a cause,
        // which drops the cause suffix on the log line.
        val causeStr: String? = when (value) {
            is SessionStatus.RefreshFailure -> when (val c = value.cause) {
                null -> null
                is RefreshFailureCause.NetworkError -> {
                    val e = c.exception
                    "NetworkError: ${e::class.simpleName}: ${e.message}"
                }
                is RefreshFailureCause.InternalServerError -> {
                    "InternalServerError: ${c.exception.message}"
                }
                else -> c.toString()
            }
            else -> null
        }
        // With startMillis 1000 and a current time of 3500, the line reads elapsedMs=2500.
        SyncDebugLog.log(viewModel.getApplication(), "AUTH_STATE_LISTENER status=${value::class.simpleName} elapsedMs=${System.currentTimeMillis() - startMillis}${if (causeStr != null) " cause=$causeStr" else ""}")
    }
}
