/*
 * Removes the new-intent listener from the activity when the owning DisposableEffect is disposed,
 * so the listener gets no intents after that.
 */
package com.evmevik.app

import android.content.Intent
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.util.Consumer

class NewIntentListenerDisposable(
    private val activity: MainActivity,
    private val listener: Consumer<Intent>
) : DisposableEffectResult {
    override fun dispose() {
        activity.removeOnNewIntentListener(listener)
    }
}
