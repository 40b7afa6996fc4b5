/*
 * Lists the contacts the signed-in user has limited and lets each one be unlimited. On first
 * composition a LaunchedEffect calls refresh, which loads the list from LimitRepository for the
 * current Supabase user and then clears the loading flag. Those two states decide whether a
 * spinner, an empty message or the list is shown. Unlimit runs in the screen's coroutine scope and
 * calls refresh afterwards, so the row goes away once getLimitedUsers stops returning it.
 */
package com.evmevik.app.ui.chatlist

import androidx.activity.compose.BackHandler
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.LimitRepository
import com.evmevik.app.ui.common.AvatarCircle
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.launch

/** The users I have limited (Privacy → Limited contacts), each with "Unlimit". */
@Composable
fun LimitedContactsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val limitedContacts = remember { mutableStateOf<List<LimitRepository.LimitedContact>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }

    // With no signed-in user the list is left unchanged and loading still ends, so the empty
    // message shows. isLoading is only ever set to false, so later refreshes keep the current list
    // on screen instead of bringing back the spinner.
    suspend fun refresh() {
        val myId = SupabaseClient.client.auth.currentUserOrNull()?.id
        if (myId != null) limitedContacts.value = LimitRepository.getLimitedUsers(context, myId)
        isLoading.value = false
    }

    // Keyed on Unit, so the first load runs once when the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) { refresh() }
    // System back does the same as the arrow button.
    BackHandler(onBack = onBack)

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text("Limited contacts", style = MaterialTheme.typography.titleLarge)
        }
        HorizontalDivider()

        when {
            isLoading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            limitedContacts.value.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No limited contacts")
            }
            else -> LazyColumn {
                // Items have no key, so rows are matched by position when the list shrinks after
                // an unlimit.
                items(limitedContacts.value) { contact ->
                    ListItem(
                        headlineContent = { Text(contact.name) },
                        supportingContent = { Text(contact.phone) },
                        leadingContent = { AvatarCircle(name = contact.name, size = 40.dp) },
                        trailingContent = {
                            TextButton(onClick = {
                                scope.launch {
                                    // The user id is read again at tap time. With no signed-in
                                    // user nothing is unlimited, but the list is still refreshed.
                                    val myId = SupabaseClient.client.auth.currentUserOrNull()?.id
                                    if (myId != null) LimitRepository.unlimitUser(myId, contact.userId)
                                    refresh()
                                }
                            }) { Text("Unlimit") }
                        },
                    )
                }
            }
        }
    }
}
