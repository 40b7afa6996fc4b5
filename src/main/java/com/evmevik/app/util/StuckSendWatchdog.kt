/*
 * Scans the local send queue every two minutes for items pending or uploading past five minutes
 * and records one non-fatal Crashlytics event per stuck item, adding WorkManager state looked up
 * with the item id as tag. The loop swallows check failures so it keeps running, and an in-memory
 * id set stops repeat reports.
 */
package com.evmevik.app.util

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evmevik.app.data.local.HalaDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object StuckSendWatchdog {

    /**
     * Age is measured from createdAt, so 300,000 ms after creation counts as stuck whatever the
     * current state.
     */
    private const val STUCK_THRESHOLD_MS = 5 * 60_000L

    fun start(context: Context, scope: CoroutineScope) {
        scope.launch(Dispatchers.IO) {
            while (true) {
                // The delay sits outside the try, so cancelling the scope ends the loop here.
                delay(2 * 60_000L)
                try {
                    check(context)
                } catch (e: Exception) {
                    // Watchdog catch-all
                }
            }
        }
    }

    // Item ids already reported in this process, so each stuck item is reported only once.
    private val alreadyReported = mutableSetOf<String>()

    suspend fun check(context: Context) {
        val dao = HalaDatabase.getInstance(context).sendItemDao()
        val activeItems = dao.getAllPendingOrUploadingItems()
        val now = System.currentTimeMillis()

        for (item in activeItems) {
            // An item created six minutes ago gives 360,000 and is reported.
            val pendingForMs = now - item.createdAt
            if (pendingForMs < STUCK_THRESHOLD_MS) continue

            // The set lives only in memory, so after a process restart a still-stuck item is
            // reported again.
            if (item.itemId in alreadyReported) continue

            // Emit a single non-fatal diagnostic event when a SendItem has been pending or
            // uploading for more than 5 minutes, including what WorkManager knows about it.
            val workInfos = try {
                WorkManager.getInstance(context)
                    .getWorkInfosByTag(item.itemId)
                    .get()
            } catch (e: Exception) {
                // A failed lookup still reports, with NO_WORK_FOUND and a count of 0.
                emptyList<WorkInfo>()
            }

            // Only the first WorkInfo's state is reported; the rest are only counted.
            val primaryWorkState = workInfos.firstOrNull()?.state?.name ?: "NO_WORK_FOUND"

            FirebaseCrashlytics.getInstance().apply {
                setCustomKey("send_item_id", item.itemId)
                setCustomKey("send_media_type", item.mediaType)
                setCustomKey("send_pending_for_ms", pendingForMs)
                setCustomKey("send_local_state", item.state.name)
                setCustomKey("send_work_state", primaryWorkState)
                setCustomKey("send_work_info_count", workInfos.size)
                recordException(
                    Exception(
                        "SEND_STUCK type=${item.mediaType} " +
                        "pendingForMs=$pendingForMs " +
                        "localState=${item.state} " +
                        "workState=$primaryWorkState " +
                        "workInfoCount=${workInfos.size}"
                    )
                )
            }

            // The id is marked only after reporting succeeds, so a failed report is retried on the
            // next pass.
            alreadyReported.add(item.itemId)
        }
    }
}
