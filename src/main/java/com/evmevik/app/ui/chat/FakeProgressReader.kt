package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState

/** Reads the current fake progress value. */
internal class FakeProgressReader(val fakeProgressState: MutableState<Float>) : () -> Float {
    override fun invoke(): Float {
        // The state is read on every call, so each call sees the latest tick.
        return fakeProgressState.value
    }
}
