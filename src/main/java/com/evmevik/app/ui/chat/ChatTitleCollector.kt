/*
 * Copies each non-null title the flow emits into the Compose state, so a null leaves the last
 * title shown.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class ChatTitleCollector(private val chatTitle: MutableState<String>) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            chatTitle.value = value
        }
    }
}
