/*
 * Takes (optimisticId, realId) pairs from a flow and swaps the shown chat id to the real one. The
 * swap happens only while the shown id still equals that optimistic id; all other pairs are
 * ignored.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class EffectiveChatIdCollector(
    private val effectiveMessagesChatId: MutableState<String>
) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        val (optimisticId, realId) = value
        if (effectiveMessagesChatId.value == optimisticId) {
            effectiveMessagesChatId.value = realId
        }
    }
}
