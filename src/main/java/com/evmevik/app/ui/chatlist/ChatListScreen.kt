/*
 * Shows the user's chats from the local database as a searchable list and lets the user pin,
 * archive or delete them. The DAO's chat flow is collected into state, split by the search text
 * into pinned, other and archived lists, and drawn by row content objects. Those objects share
 * selectedChatIds and isSelectionMode with this screen, so a tap on a row changes the toolbar
 * directly. In the archived view a single chat is held in selectedChatId instead. Every database
 * change goes through run, which marks the screen busy so rows stop reacting until the change
 * ends, while the flow re-emits the updated chats.
 */
package com.evmevik.app.ui.chatlist

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evmevik.app.data.local.ChatEntity
import com.evmevik.app.data.local.HalaDatabase
import kotlinx.coroutines.launch

/**
 * The "Chats" tab: the chats newest first, pinned ones on top, filtered by the search field. A long
 * press starts selecting chats, which can then be pinned, archived or deleted; the archived chats
 * have a view of their own, where one chat at a time is selected.
 */
@Composable
fun ChatListScreen(
    onChatClick: (chatId: String, title: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Remembered so the database instance and its DAO are fetched once when the screen enters
    // composition, not on every recomposition.
    val db = remember { HalaDatabase.getInstance(context) }
    val dao = remember { db.chatDao() }
    val coroutineScope = rememberCoroutineScope()
    // The flow is remembered, so recompositions keep collecting the same one; until its first
    // emission the list is empty and nothing but the search field shows.
    val chats by remember { dao.observeAllChats() }.collectAsState(initial = emptyList())
    var query by remember { mutableStateOf("") }
    var showArchived by remember { mutableStateOf(false) }
    // Multi-select state for the main list. It is handed to the row content objects, which add and
    // remove ids in it directly.
    val selectedChatIds = remember { mutableStateListOf<String>() }
    val isSelectionMode = remember { mutableStateOf(false) }
    // Single selection used only in the archived view; it holds an id, not an entity, and is
    // resolved against chats below.
    val selectedChatId = remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Rows ignore taps while a pin, archive or delete runs.
    var busy by remember { mutableStateOf(false) }

    // A blank query matches every chat, because contains of an empty string is true. Surrounding
    // spaces are trimmed, so " ab " matches a title "Cab" without regard to case.
    val shown = chats.filter { it.title.contains(query.trim(), ignoreCase = true) }
    // Pinned and others are split on isPinned and both exclude archived chats, so each chat id
    // appears in at most one section and the LazyColumn keys stay unique.
    val pinned = shown.filter { !it.isArchived && it.isPinned }
    val others = shown.filter { !it.isArchived && !it.isPinned }
    // sortedByDescending keeps the input order for equal keys, so pinned archived chats come first
    // and each group keeps the order the flow emitted.
    val archived = shown.filter { it.isArchived }.sortedByDescending { it.isPinned }
    // Looked up in the full list rather than the filtered one. It becomes null once that chat is
    // no longer emitted, which drops the toolbar back to the plain archived title.
    val archivedSelection = chats.firstOrNull { it.id == selectedChatId.value }

    // Resets both kinds of selection at once, so afterwards the toolbar shows either the archived
    // title or the search field.
    fun clearSelection() {
        selectedChatIds.clear()
        isSelectionMode.value = false
        selectedChatId.value = null
    }

    // busy is set before the coroutine starts, so rows built in the next composition are already
    // non-interactive. finally clears it even when the action throws. The coroutine belongs to
    // this composition's scope and is cancelled if the screen leaves composition.
    fun run(action: suspend () -> Unit) {
        busy = true
        coroutineScope.launch {
            try { action() } finally { busy = false }
        }
    }

    // The selected entities are copied out before clearSelection empties selectedChatIds, and ids
    // with no chat left in chats are dropped. The actions then run one after another in one
    // coroutine, so three selected chats give three sequential calls under a single busy period.
    fun forEachSelected(action: suspend (ChatEntity) -> Unit) {
        val selected = chats.filter { it.id in selectedChatIds }
        clearSelection()
        run { selected.forEach { action(it) } }
    }

    // Back first clears any selection, whether multi-select or archived, and only a second back
    // leaves the archived view. When none of these is active, the handler is disabled and back is
    // not intercepted here.
    BackHandler(enabled = isSelectionMode.value || selectedChatId.value != null || showArchived) {
        if (isSelectionMode.value || selectedChatId.value != null) clearSelection() else showArchived = false
    }

    Column(modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The branches are checked in order, so an archived selection takes over the archived
            // title bar, and the search field shows only when no other state applies.
            when {
                showArchived && archivedSelection != null -> {
                    IconButton(onClick = { clearSelection() }) { ComposableSingletonsChatListScreen.cancelArchivedSelectionIcon(currentComposer, 0) }
                    Spacer(Modifier.weight(1f))
                    // The chat stays selected after the toggle, so the icon's description follows
                    // the new isPinned once the flow re-emits.
                    IconButton(onClick = { run { archivedChatPinToggle(archivedSelection, dao) } }) {
                        Icon(Icons.Filled.PushPin, if (archivedSelection.isPinned) "Unpin" else "Pin")
                    }
                    // archivedSelection is looked up in all chats, so without clearing first, the
                    // toolbar would keep offering actions for the chat after it is unarchived.
                    IconButton(onClick = { clearSelection(); run { archivedChatUnarchive(dao, archivedSelection) } }) {
                        ComposableSingletonsChatListScreen.unarchiveIcon(currentComposer, 0)
                    }
                    // This only opens the dialog. The chat to delete is read from
                    // archivedSelection when the dialog is confirmed.
                    IconButton(onClick = { confirmDelete = true }) { ComposableSingletonsChatListScreen.deleteChatIcon(currentComposer, 0) }
                }
                showArchived -> {
                    IconButton(onClick = { showArchived = false }) { ComposableSingletonsChatListScreen.backIcon(currentComposer, 0) }
                    Text("Archived", style = MaterialTheme.typography.titleLarge)
                }
                isSelectionMode.value -> {
                    IconButton(onClick = { clearSelection() }) { ComposableSingletonsChatListScreen.cancelSelectionIcon(currentComposer, 0) }
                    Text("${selectedChatIds.size} selected", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    // Each selected chat is passed on its own to togglePinChat or
                    // toggleArchiveChat, in turn.
                    IconButton(onClick = { forEachSelected { togglePinChat(dao, it) } }) { Icon(Icons.Filled.PushPin, "Pin") }
                    IconButton(onClick = { forEachSelected { toggleArchiveChat(dao, it) } }) { Icon(Icons.Filled.Archive, "Archive") }
                    IconButton(onClick = { confirmDelete = true }) { ComposableSingletonsChatListScreen.deleteSelectedIcon(currentComposer, 0) }
                }
                else -> OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    textStyle = MaterialTheme.typography.bodyMedium,
                    placeholder = { ComposableSingletonsChatListScreen.searchPlaceholder(currentComposer, 0) },
                    leadingIcon = { ComposableSingletonsChatListScreen.searchIcon(currentComposer, 0) },
                    shape = RoundedCornerShape(20.dp),
                )
            }
        }
        HorizontalDivider()

        LazyColumn(Modifier.weight(1f)) {
            // In the archived view the list holds only archived chats; the archived entry row and
            // the pinned and other sections are left out.
            if (showArchived) {
                items(
                    archived.size,
                    key = ItemKeyFunction({ (it as ChatEntity).id }, archived),
                    contentType = ArchivedChatsItemContentType(ArchivedChatsNoContentType, archived),
                ) { index -> ArchivedChatItem(archived, index, onChatClick, !busy, coroutineScope, selectedChatId) }
            } else {
                // Counted over all chats rather than the search results, so the entry shows the
                // full number even while a query hides some of them. It is hidden in selection
                // mode, so a selection covers only pinned and other chats.
                val archivedCount = chats.count { it.isArchived }
                if (archivedCount > 0 && !isSelectionMode.value) {
                    item {
                        Row(
                            Modifier.fillMaxWidth().clickable { showArchived = true }.padding(horizontal = 24.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Filled.Archive, contentDescription = null)
                            Text("Archived ($archivedCount)", Modifier.padding(start = 16.dp))
                        }
                        HorizontalDivider()
                    }
                }
                // Built on every composition of this block, so rows always get the current
                // filtered list and take the current busy flag as interactive.
                val pinnedContent = PinnedChatItemContent(pinned, onChatClick, selectedChatIds, !busy, coroutineScope, isSelectionMode)
                items(
                    pinned.size,
                    key = ChatListItemKeyProvider({ it.id }, pinned),
                    contentType = ChatListItemContentTypeProvider(ChatListItemNullProvider, pinned),
                ) { index -> pinnedContent(this, index) }
                val otherContent = OtherChatItemContent(others, onChatClick, selectedChatIds, !busy, coroutineScope, isSelectionMode)
                items(
                    others.size,
                    key = ChatListItemKey({ (it as ChatEntity).id }, others),
                    contentType = ChatListItemContentType(DefaultContentType, others),
                ) { index -> otherContent(this, index) }
            }
        }
    }

    if (confirmDelete) {
        // The archived view never has more than one chat selected, so its title always asks about
        // one chat. In the main list the count comes from the selection, so three ids give "Delete
        // 3 chats?".
        val count = if (showArchived) 1 else selectedChatIds.size
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(if (count == 1) "Delete this chat?" else "Delete $count chats?") },
            text = { ComposableSingletonsChatListScreen.deleteDialogText(currentComposer, 0) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    val archivedChat = archivedSelection.takeIf { showArchived }
                    val ids = selectedChatIds.toList()
                    clearSelection()
                    run {
                        // archivedChat and ids are taken before clearSelection empties the state
                        // they come from. A non-null archivedChat means the dialog was opened from
                        // the archived toolbar; otherwise the main-list ids are deleted, with the
                        // message DAO passed along.
                        if (archivedChat != null) archivedChatDelete(context, dao, archivedChat)
                        else deleteChats(ids, dao, db.messageDao())
                    }
                }, content = ComposableSingletonsChatListScreen.deleteButtonText)
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }, content = ComposableSingletonsChatListScreen.cancelButtonText)
            },
        )
    }
}
