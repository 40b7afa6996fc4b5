/*
 * Shows the signed-in user's blocked contacts and lets them unblock one from a menu on each row.
 * Two pieces of remembered state drive the UI, the contact list and a loading flag, and only the
 * local refresh function writes them. Refresh runs once on first composition and again after each
 * unblock. The when block then picks a spinner, the empty text or the list from that state. Both
 * the toolbar button and the system back gesture call onBack.
 */
package com.evmevik.app.ui.chatlist

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.BlockRepository
import com.evmevik.app.ui.common.AvatarCircle
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.launch

@Composable
fun BlockedContactsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts empty and is replaced as a whole on each refresh, so the LazyColumn always shows the
    // latest fetched list.
    val blockedContacts = remember { mutableStateOf<List<BlockRepository.BlockedContact>>(emptyList()) }
    // Starts true so the "No blocked contacts" text does not appear before the first fetch
    // finishes. Nothing sets it back to true, so later refreshes reload without showing the
    // spinner.
    val isLoading = remember { mutableStateOf(true) }

    // Reloads the blocked list for the signed-in user; loading ends even without a user.
    suspend fun refresh() {
        val myId = SupabaseClient.client.auth.currentUserOrNull()?.id
        if (myId != null) {
            // With no signed-in user this assignment is skipped and the previous list stays in
            // place.
            blockedContacts.value = BlockRepository.getBlockedUsers(context, myId)
        }
        isLoading.value = false
    }

    // Keyed on Unit, so the initial load runs once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        refresh()
    }

    // Routes the system back gesture to the same callback as the toolbar arrow.
    BackHandler(onBack = onBack)

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { ComposableSingletonsBlockedContactsScreen.backIcon(currentComposer, 0) }
            Text("Blocked contacts", style = MaterialTheme.typography.titleLarge)
        }
        HorizontalDivider()

        // Branch order matters: loading is checked before emptiness, so while the first fetch runs
        // the screen shows the spinner, not the empty message.
        when {
            isLoading.value -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator() }
            blockedContacts.value.isEmpty() -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) { Text("No blocked contacts") }
            else -> LazyColumn {
                // Each row remembers its own expanded flag, so opening one row's menu leaves the
                // others closed.
                items(blockedContacts.value) { contact ->
                    var expanded by remember { mutableStateOf(false) }
                    Box {
                        ListItem(
                            headlineContent = { Text(contact.name) },
                            modifier = Modifier.clickable { expanded = true },
                            leadingContent = {
                                AvatarCircle(
                                    name = contact.name,
                                    size = 40.dp
                                )
                            }
                        )
                        // Placed in the same Box as the ListItem so the menu is anchored to the
                        // tapped row.
                        DropdownMenu(
                            expanded = expanded,
                            onDismissRequest = { expanded = false }
                        ) {
                            DropdownMenuItem(
                                text = { Text("Unblock") },
                                leadingIcon = { menuEntryIcon("unblock") },
                                onClick = {
                                    expanded = false
                                    scope.launch {
                                        // The user id is read again at tap time rather than reused
                                        // from the first load. If no user is signed in by then,
                                        // the unblock is skipped but the refresh below still runs.
                                        val myId = SupabaseClient.client.auth.currentUserOrNull()?.id
                                        if (myId != null) {
                                            // Runs in the same coroutine before refresh, so the
                                            // reload starts only after this call returns.
                                            BlockRepository.unblockUser(myId, contact.userId)
                                        }
                                        // Refresh list
                                        refresh()
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/** A menu entry's icon, by the entry's name; "unblock" is the one in use. */
@Composable
private fun menuEntryIcon(name: String) = Icon(Icons.Filled.LockOpen, contentDescription = name)
