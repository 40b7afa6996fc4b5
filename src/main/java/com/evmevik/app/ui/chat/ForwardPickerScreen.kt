/*
 * Shows a full-screen picker for forwarding a message. Recent chats are loaded once and listed
 * first, and contacts from the observed on-HALA flow follow, minus anyone already in recent chats.
 * A batch query marks targets who limit the current user; their rows stay visible but show a
 * reason, and tapping them opens an error dialog instead of selecting them. Pressing send
 * re-checks every selected target in parallel through checkWhoIsLimited and calls onSend with user
 * ids only if no one has newly limited the user. On entry the screen also asks for READ_CONTACTS,
 * and when it is granted it syncs the contact caches.
 */
package com.evmevik.app.ui.chat

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.ChatRepository
import com.evmevik.app.data.remote.db.LimitRepository
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Checks every target in parallel and returns the ids of those who limit the current user
internal suspend fun checkWhoIsLimited(
    myUserId: String,
    targets: List<ChatRepository.ForwardableUser>
): Set<String> = coroutineScope {
    // Starts one async per target and waits for all of them, so an empty list gives an empty set.
    // Because this runs inside coroutineScope, one failed lookup cancels the others and the
    // exception reaches the caller, which is the send handler.
    targets.map { target ->
        async {
            // Each call passes a one-element list, so a target is kept only if its own id comes
            // back in the result. For targets A and B where only B is returned, the result is {B}.
            val limited = LimitRepository.amILimitedByBatch(myUserId, listOf(target.userId))
            if (target.userId in limited) target.userId else null
        }
    }.awaitAll().filterNotNull().toSet()
}

@Composable
fun ForwardPickerScreen(
    previewText: String,
    onSend: (List<String>) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    var recentChats   by remember { mutableStateOf(listOf<ChatRepository.ForwardableUser>()) }
    // The batch query below replaces this set whenever the lists change, and the send handler adds
    // to it. Rows and the send filter both test membership here.
    var limitedUserIds by remember { mutableStateOf(setOf<String>()) }
    // This is a snapshot list, so adding or removing an item recomposes the header count and the
    // bottom bar. contains and remove depend on ForwardableUser equality.
    val selected      = remember { mutableStateListOf<ChatRepository.ForwardableUser>() }
    var limitError    by remember { mutableStateOf<String?>(null) }
    var searchQuery   by remember { mutableStateOf("") }
    var isSending     by remember { mutableStateOf(false) }

    // ── Data fetching ──────────────────────────────────────────────────────
    LaunchedEffect(Unit) {
        // If no user is signed in, recentChats stays empty and no recent section is shown.
        val currentUserId = SupabaseClient.client.auth.currentUserOrNull()?.id ?: return@LaunchedEffect
        recentChats = ChatRepository.getRecentChatForwardTargets(context, currentUserId)
    }

    // Observe contacts who are on HALA
    val allHalaContacts by ChatRepository.observeAllOnHalaContacts(context)
        .collectAsState(initial = emptyList())

    // Calculate other contacts dynamically by subtracting the recent chats
    val otherContacts = remember(allHalaContacts, recentChats) {
        // Dedupe by matching userId against recent chats
        allHalaContacts.filter { hala -> recentChats.none { it.userId == hala.userId } }
    }

    // This effect restarts whenever either list changes and queries all shown ids in one call. For
    // example, recent [A, B] and contacts [C] query [A, B, C]. The result replaces limitedUserIds,
    // so ids merged in at send time stay only if this query also reports them.
    LaunchedEffect(recentChats, otherContacts) {
        val currentUserId = SupabaseClient.client.auth.currentUserOrNull()?.id ?: return@LaunchedEffect
        limitedUserIds = LimitRepository.amILimitedByBatch(currentUserId, (recentChats + otherContacts).map { it.userId })
    }

    // ── Permission request ─────────────────────────────────────────────────
    val scope = rememberCoroutineScope()
    // The grant callback only starts the cache syncs. If there is no current user, an empty id is
    // passed to the limited-contacts sync.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            scope.launch {
                ChatRepository.syncMobileNumberCache(context)
                ChatRepository.syncLimitedContacts(
                    context,
                    SupabaseClient.client.auth.currentUserOrNull()?.id ?: ""
                )
            }
        }
    }

    // The Unit key means the permission request fires once, when the screen first enters
    // composition.
    LaunchedEffect(Unit) {
        permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
    }

    // ── Search filter ──────────────────────────────────────────────────────
    val visibleRecent = remember(recentChats, searchQuery) {
        // A blank query, including one made only of spaces, shows the full list. Names match
        // ignoring case, but phones match as exact substrings. For example, "ann" matches "Anna"
        // and "+44" matches any phone containing it.
        if (searchQuery.isBlank()) recentChats
        else recentChats.filter {
            it.name.contains(searchQuery, ignoreCase = true) ||
            it.phone.contains(searchQuery)
        }
    }
    val visibleContacts = remember(otherContacts, searchQuery) {
        if (searchQuery.isBlank()) otherContacts
        else otherContacts.filter {
            it.name.contains(searchQuery, ignoreCase = true) ||
            it.phone.contains(searchQuery)
        }
    }

    // ── UI ─────────────────────────────────────────────────────────────────
    Column(modifier = Modifier.fillMaxSize()) {

        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tiny back button
            IconButton(onClick = onDismiss) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back"
                )
            }
            Text(
                text = if (selected.isEmpty()) "Forward to" else "${selected.size} selected",
                style = MaterialTheme.typography.titleMedium
            )
        }
        HorizontalDivider()

        // Search field
        OutlinedTextField(
            value         = searchQuery,
            onValueChange = { searchQuery = it },
            modifier      = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            placeholder   = { Text("Search contacts") },
            leadingIcon   = { Icon(Icons.Filled.Search, contentDescription = null) },
            singleLine    = true
        )

        // Contact list
        LazyColumn(modifier = Modifier.weight(1f)) {
            if (visibleRecent.isNotEmpty()) {
                item {
                    Text(
                        text = "Recent chats",
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                }
                // The "recent_" and "contact_" prefixes keep the two sections' keys apart.
                // LazyColumn needs every key in the list to be unique.
                items(visibleRecent, key = { "recent_${it.userId}" }) { user ->
                    val isLimited = user.userId in limitedUserIds
                    ForwardTargetRow(
                        target     = user,
                        isLimited  = isLimited,
                        isSelected = selected.contains(user),
                        onTap      = {
                            when {
                                // The limited check comes first, so a limited user is never added.
                                // A user who was selected and later marked limited gets the dialog
                                // on tap instead of being deselected.
                                isLimited -> 
                                    limitError = "You cannot forward messages to ${user.name}."
                                selected.contains(user) -> 
                                    selected.remove(user)
                                else -> 
                                    selected.add(user)
                            }
                        }
                    )
                }
            }
            
            if (visibleContacts.isNotEmpty()) {
                item {
                    Text(
                        text = "Contacts",
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                }
                // Rows in this section use the same tap rules as recent chats. Only the key prefix
                // and the source list differ.
                items(visibleContacts, key = { "contact_${it.userId}" }) { user ->
                    val isLimited = user.userId in limitedUserIds
                    ForwardTargetRow(
                        target     = user,
                        isLimited  = isLimited,
                        isSelected = selected.contains(user),
                        onTap      = {
                            when {
                                isLimited -> 
                                    limitError = "You cannot forward messages to ${user.name}."
                                selected.contains(user) -> 
                                    selected.remove(user)
                                else -> 
                                    selected.add(user)
                            }
                        }
                    )
                }
            }
        }

        // Limit error dialog
        if (limitError != null) {
            // One dialog serves both tap errors and send errors. Confirming or dismissing it
            // clears limitError, which hides it.
            AlertDialog(
                onDismissRequest = { limitError = null },
                confirmButton = {
                    TextButton(onClick = { limitError = null }) { Text("OK") }
                },
                title = { Text("Can't forward") },
                text = { Text(limitError ?: "") }
            )
        }

        // Bottom bar — preview + send button
        if (selected.isNotEmpty()) {
            // The whole bottom bar, including the send button, exists only while at least one
            // target is selected.
            HorizontalDivider()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text     = previewText,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style    = MaterialTheme.typography.bodyMedium
                )
                // The isSending flag is checked in onClick as well as through enabled. This stops
                // a second tap from starting another send before recomposition disables the
                // button.
                FilledIconButton(
                    onClick = {
                        if (!isSending) {
                            isSending = true
                            scope.launch {
                                val liveMyUserId = SupabaseClient.client.auth.currentUserOrNull()?.id
                                // Copies selected before filtering, so later changes to the list
                                // during this coroutine do not change who is sent to. Targets
                                // already known as limited are dropped here.
                                val stillAllowed = selected.toList().filter { it.userId !in limitedUserIds }
                                // This case is reached only when every selected user is in the
                                // cached limited set. Nothing is sent.
                                if (stillAllowed.isEmpty()) {
                                    limitError = "Forward failed. One or more selected contacts no longer allow forwarding."
                                    isSending = false
                                    return@launch
                                }
                                
                                // Ensure no one limited the user since the list was loaded
                                val freshlyLimited = checkWhoIsLimited(
                                    liveMyUserId ?: "",
                                    stillAllowed
                                )
                                // freshlyLimited comes only from stillAllowed, so this keeps the
                                // selected users who limited the current user after the list was
                                // loaded.
                                val noLongerValid = stillAllowed.filter { it.userId in freshlyLimited }
                                // Any newly limited user cancels the whole send. The remaining
                                // users stay selected and need another tap. For example, with A
                                // and B selected and {B} returned, B is deselected and marked
                                // limited, A stays selected, and onSend is not called.
                                if (noLongerValid.isNotEmpty()) {
                                    for (u in noLongerValid) selected.remove(u)
                                    limitedUserIds = limitedUserIds + freshlyLimited
                                    // Changing recentChats restarts the batch effect above, which
                                    // then recomputes otherContacts and limitedUserIds.
                                    recentChats = recentChats.filter { it.userId !in freshlyLimited }
                                    
                                    limitError = "Some selected users have blocked forwarding directly to them."
                                    isSending = false
                                    return@launch
                                }
                                
                                // onSend receives ids only, in selection order. The selection is
                                // not cleared here, so the bottom bar stays until the caller
                                // leaves the screen.
                                onSend(stillAllowed.map { it.userId })
                                isSending = false
                            }
                        }
                    },
                    enabled = !isSending
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send forward")
                }
            }
        }
    }
}

/**
 * Draws one selectable target row. The whole row and the checkbox both call onTap. The checkbox is
 * disabled for limited users, but the row stays clickable, so tapping a limited row still reaches
 * onTap, which is how the error dialog opens.
 */
@Composable
internal fun ForwardTargetRow(
    target: ChatRepository.ForwardableUser,
    isLimited: Boolean,
    isSelected: Boolean,
    onTap: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onTap() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked  = isSelected,
            onCheckedChange = { onTap() },
            enabled  = !isLimited
        )
        Spacer(Modifier.width(8.dp))
        Column {
            // Limited names are drawn in the muted variant colour, and other names in the normal
            // surface colour.
            Text(
                text = target.name,
                style = MaterialTheme.typography.titleMedium,
                color = if (isLimited)
                    MaterialTheme.colorScheme.onSurfaceVariant
                else
                    MaterialTheme.colorScheme.onSurface
            )
            // For limited users the phone number is replaced by an explanation in the error
            // colour, so their number is not shown.
            Text(
                text = if (isLimited) "Can't forward to this person" else target.phone,
                style = MaterialTheme.typography.bodySmall,
                color = if (isLimited)
                    MaterialTheme.colorScheme.error
                else
                    MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
