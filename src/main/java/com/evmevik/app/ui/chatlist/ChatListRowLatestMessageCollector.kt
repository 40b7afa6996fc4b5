package com.evmevik.app.ui.chatlist

import androidx.compose.runtime.MutableState

import com.evmevik.app.data.local.MessageEntity

import kotlinx.coroutines.flow.FlowCollector

internal class ChatListRowLatestMessageCollector(private val latestMessage: MutableState<MessageEntity?>) :
    FlowCollector<MessageEntity?> {
    override suspend fun emit(value: MessageEntity?) { latestMessage.value = value }
}
