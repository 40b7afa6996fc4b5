/*
 * Clears a Boolean Compose state flag, such as a downloading indicator.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState

fun MutableState<Boolean>.resetDownloadingState() {
    value = false
}
