/*
 * Clears this screen's chat tracking when its DisposableEffect leaves composition. It detaches the
 * lifecycle observer, writes debug and Crashlytics breadcrumbs, then sets the global open-chat id
 * to null.
 */
package com.evmevik.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evmevik.app.util.SyncDebugLog

class ChatIdDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val activity: MainActivity,
    private val activeChatIdState: MutableState<String?>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        SyncDebugLog.log(
            activity.applicationContext,
            "LIFECYCLE DisposableEffect onDispose currentOpenChatId -> null"
        )
        // Logs the state's last value so crash reports show which chat was open when the effect
        // was disposed.
        FirebaseCrashlytics.getInstance().log("NAV dispose currentOpenChatId -> null (was ${activeChatIdState.value})")
        CurrentChatTracker.currentOpenChatId = null
    }
}
