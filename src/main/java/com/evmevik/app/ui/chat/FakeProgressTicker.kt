/*
 * Advances a displayed progress value while the message id stays in activeSendJobs, then sets it
 * to full once the id is gone.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.evmevik.app.data.local.MessageEntity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/** Tick fake progress upward until the real job completes, then fill it. */
internal class FakeProgressTicker(val activeSendJobs: SnapshotStateMap<String, Job>, val message: MessageEntity, val fakeProgressState: MutableState<Float>) {
    suspend fun run() {
        while (activeSendJobs.containsKey(message.id)) {
            delay(150)
            // Adds 0.015 per 150 ms tick, capped at 0.92; from zero the cap is reached after 62
            // ticks, about 9.3 s.
            fakeProgressState.value = (fakeProgressState.value + 0.015f).coerceAtMost(0.92f)
        }
        fakeProgressState.value = 1f
    }
}
