package com.evmevik.app.ui.chatlist

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Badge
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evmevik.app.data.local.ChatEntity
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.ChatRepository
import com.evmevik.app.ui.common.AvatarCircle
import com.evmevik.app.ui.common.VerifiedTick
import com.evmevik.app.util.ProfileCache
import com.evmevik.app.util.UserSession
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One chat of the list: its avatar and title (with the verified tick), the preview of its latest message and the count of
 * unread messages, both read from Room in [coroutineScope] while the row is shown.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatListRow(
    chat: ChatEntity,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    isSelected: Boolean,
    isSelectionMode: Boolean = false,
    interactive: Boolean,
    coroutineScope: CoroutineScope,
) {
    val context = LocalContext.current
    val latestMessage = remember(chat.id) { mutableStateOf<MessageEntity?>(null) }
    val unreadCount = remember(chat.id) { mutableStateOf(0) }
    DisposableEffect(chat.id) {
        val messageDao = HalaDatabase.getInstance(context).messageDao()
        val myUserId = SupabaseClient.client.auth.currentUserOrNull()?.id ?: UserSession.getCachedUserId(context).orEmpty()
        val jobs = listOf(
            coroutineScope.launch { messageDao.observeLatestMessageForChat(chat.id).collect(ChatListRowLatestMessageCollector(latestMessage)) },
            coroutineScope.launch { messageDao.observeUnreadCount(chat.id, myUserId).collect(ChatListRowUnreadCollector(unreadCount)) },
        )
        onDispose { jobs.forEach { it.cancel() } }
    }
    // The other person's profile, for the verified tick, fetched again once it is stale.
    LaunchedEffect(chat.directRecipientUserId) { chat.directRecipientUserId?.let { ProfileCache.refreshIfStale(context, it) } }
    val preview = latestMessage.value?.let { ChatRepository.previewOf(it.messageType, it.text, it.isDeleted) }
        ?: chat.lastMessagePreview

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.2f) else MaterialTheme.colorScheme.surface)
            .combinedClickable(enabled = interactive, onLongClick = onLongClick, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isSelectionMode) Checkbox(checked = isSelected, onCheckedChange = null)
        AvatarCircle(name = chat.title, size = 48.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(chat.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false))
                VerifiedTick(chat.directRecipientUserId)
            }
            Text(
                preview,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (chat.isPinned) Icon(Icons.Filled.PushPin, contentDescription = "Pinned", modifier = Modifier.size(16.dp))
        if (unreadCount.value > 0) {
            Badge(Modifier.padding(start = 8.dp)) { Text(unreadCount.value.toString()) }
        }
    }
}
