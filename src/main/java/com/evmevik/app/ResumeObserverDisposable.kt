/*
 * Removes the given observer from the owner's lifecycle when the owning DisposableEffect is
 * disposed, so the observer gets no events after that.
 */
package com.evmevik.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ResumeObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val resumeObserver: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(resumeObserver)
    }
}
