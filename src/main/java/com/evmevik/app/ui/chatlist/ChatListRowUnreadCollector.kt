package com.evmevik.app.ui.chatlist

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class ChatListRowUnreadCollector(private val unreadCount: MutableState<Int>) :
    FlowCollector<Int> {
    override suspend fun emit(value: Int) { unreadCount.value = value }
}
