/*
 * Recovers stuck send-queue items at most once per recoverySweepStarted state, and only once
 * verification has succeeded.
 */
package com.evmevik.app

import androidx.compose.runtime.MutableState
import com.evmevik.app.ui.auth.VerificationState
import com.evmevik.app.ui.auth.VerificationViewModel
import com.evmevik.app.util.SendQueueManager

suspend fun runRecoverySweep(
    model: VerificationViewModel,
    activity: MainActivity,
    recoverySweepStarted: MutableState<Boolean>
) {
    // Only sweep once, and only after verification succeeded
    if (model.state !is VerificationState.Success || recoverySweepStarted.value) {
        return
    }
    // The flag is set before the suspending call, so any repeat call made while recovery is still
    // running returns early.
    recoverySweepStarted.value = true
    SendQueueManager.recoverStuckItems(activity.applicationContext)
}
