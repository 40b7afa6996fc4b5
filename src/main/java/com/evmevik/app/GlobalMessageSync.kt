/*
 * Keeps a single live subscription to inserts and updates on the public messages table. Each
 * decoded row goes to MessageProcessor, and a Unit is then sent on messageEvents so observers know
 * to reload. start() does its work on an IO coroutine under a mutex, so overlapping calls take
 * turns. The started flag turns true only once the channel confirms SUBSCRIBED. If there is no
 * signed-in user, the subscribe times out or an exception is thrown, the flag stays false, and a
 * later start() tries again.
 */
package com.evmevik.app

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.MessageRow
import com.evmevik.app.util.SyncDebugLog
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.decodeRecord
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import java.util.UUID
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object GlobalMessageSync {
    /**
     * With no replay and one buffer slot, tryEmit never suspends. A signal is dropped when the
     * slot is full or no one is collecting, so observers learn only that something changed, not
     * how many rows.
     */
    private val _messageEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val messageEvents: SharedFlow<Unit> = _messageEvents
    private val startMutex = Mutex()

    @Volatile
    private var started = false
    /**
     * Holds the current attempt's channel so the failure path can remove it.
     */
    private var activeChannel: RealtimeChannel? = null

    fun start(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            startMutex.withLock {
                if (started) return@launch
                try {
                    SupabaseClient.client.auth.awaitInitialization()
                    val currentUser = SupabaseClient.client.auth.currentUserOrNull()
                    // Returning here releases the mutex and leaves started false, so a later call
                    // after sign-in subscribes.
                    val myId = currentUser?.id ?: run {
                        return@launch
                    }

                    val channel =
                        SupabaseClient.client.realtime.channel("global-messages-${UUID.randomUUID()}")
                    activeChannel = channel

                    // The change flow is set up before subscribe() is called below.
                    val changeFlow = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
                        table = "messages"
                    }

                    // Runs beside the subscription wait. As a child of this attempt's coroutine,
                    // cancelChildren() stops it on failure.
                    launch {
                        changeFlow.collect { action ->
                            try {
                                // Delete and other actions are ignored. The outer catch skips rows
                                // that fail to decode, because an exception escaping collect would
                                // end the listener for good.
                                when (action) {
                                    is PostgresAction.Insert -> {
                                        val row = action.decodeRecord<MessageRow>()
                                        FirebaseCrashlytics.getInstance()
                                            .log("REALTIME_INSERT_RECEIVED id=${row.id}")
                                        try {
                                            // myId is the user captured when start() ran, not
                                            // re-read for each row.
                                            MessageProcessor.processNewMessage(context, row, myId, MessageProcessor.Source.Realtime)
                                            // The signal is sent only after processing succeeds.
                                            _messageEvents.tryEmit(Unit)
                                        } catch (e: Exception) {
                                            recordFailure(e, row, eventType = "insert")
                                        }
                                    }
                                    is PostgresAction.Update -> {
                                        val row = action.decodeRecord<MessageRow>()
                                        FirebaseCrashlytics.getInstance()
                                            .log("REALTIME_UPDATE_RECEIVED id=${row.id}")
                                        try {
                                            MessageProcessor.processUpdatedMessage(context, row)
                                            _messageEvents.tryEmit(Unit)
                                        } catch (e: Exception) {
                                            recordFailure(e, row, eventType = "update")
                                        }
                                    }
                                    else -> Unit
                                }
                            } catch (e: Exception) {
                                // Records that cannot be decoded or reported are skipped
                            }
                        }
                    }

                    // Logs connection status changes until the attempt's children are cancelled.
                    launch {
                        SupabaseClient.client.realtime.status.collect { status ->
                            FirebaseCrashlytics.getInstance()
                                .log("REALTIME_STATUS status=$status")
                        }
                    }

                    channel.subscribe()
                    // Waits up to 10,000 ms for the SUBSCRIBED status. On timeout the result is
                    // null.
                    val result = withTimeoutOrNull(10_000L) {
                        channel.status.first { it == RealtimeChannel.Status.SUBSCRIBED }
                    }
                    if (result != null) {
                        // From here on, each call to start() returns at once.
                        started = true
                        SyncDebugLog.log(context, "GLOBAL_MESSAGE_SYNC subscribed successfully")
                    } else {
                        // The collectors launched for this attempt end with it.
                        coroutineContext.cancelChildren()
                        try {
                            SupabaseClient.client.realtime.removeChannel(channel)
                        } catch (e: Exception) {
                            // A failed removal must not prevent a later retry
                        }
                        activeChannel = null
                        SyncDebugLog.log(context, "GLOBAL_MESSAGE_SYNC subscribe timed out - will allow retry")
                    }
                } catch (e: Exception) {
                    // The started flag is left false so the next start() call retries, with this
                    // attempt's collectors and channel gone.
                    coroutineContext.cancelChildren()
                    // runCatching keeps a failed removal from throwing out of this catch block.
                    activeChannel?.let { runCatching { SupabaseClient.client.realtime.removeChannel(it) } }
                    activeChannel = null
                    SyncDebugLog.log(
                        context,
                        "GLOBAL_MESSAGE_SYNC start failed: ${e::class.simpleName}: ${e.message}"
                    )
                }
            }
        }
    }

    /**
     * The keys are set before recordException so the report carries the row id and event type.
     * Each failure overwrites the previous values.
     */
    private fun recordFailure(e: Exception, row: MessageRow, eventType: String) {
        FirebaseCrashlytics.getInstance().apply {
            setCustomKey("realtime_message_id", row.id)
            setCustomKey("realtime_event_type", eventType)
            recordException(e)
        }
    }
}
