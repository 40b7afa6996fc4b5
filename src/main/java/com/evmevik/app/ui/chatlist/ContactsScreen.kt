/*
 * Shows a contact picker backed by the local Room contacts table, asks for READ_CONTACTS when it
 * first appears and starts a contact sync once that is granted. A Flow collector keeps the contact
 * list state current. Remembered blocks then derive the search-filtered list, two name-sorted
 * sections (on Hala and not on Hala), a total row count and a map from first letter to list row. A
 * drag strip on the right edge turns finger positions into rows through that map and scrolls the
 * shared LazyListState. ContactRow draws one entry, tappable for on-Hala contacts and with an
 * invite button for the rest.
 */
package com.evmevik.app.ui.chatlist

import android.Manifest
import android.content.Intent
import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.remote.db.HalaContact
import com.evmevik.app.ui.theme.HalaTheme
import kotlinx.coroutines.launch

/**
 * onContactSelected is only reached from on-Hala rows whose userId is non-null, so callers always
 * get a real id; onDismiss is wired to the back button only.
 */
@Composable
fun ContactsScreen(
    onContactSelected: (otherId: String, otherName: String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Coroutines launched from the permission callback, the refresh menu and the drag handler all
    // run in this scope and are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Read synced contacts directly from Room via Flow — fast, no network call or permission required
    val contacts = remember { mutableStateOf<List<HalaContact>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var permissionDenied by remember { mutableStateOf(false) }
    // The MutableState object itself is kept so refreshContacts can flip it; isSyncing below is a
    // delegate over the same state, so the spinner and menu see those changes.
    val isSyncingState = remember { mutableStateOf(false) }
    var isSyncing by isSyncingState  // true while a refresh sync runs
    var isSearching by remember { mutableStateOf(false) }  // search bar visibility

    // Observe local Room contacts table via Flow.
    // On first open the table is empty; a contact sync is triggered (see below) and
    // Room updates flow here automatically once the sync completes.
    // On subsequent opens, cached contacts show instantly while a background re-sync runs.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the collector lives as long as the screen; each emission replaces the
        // whole list, copying the four fields of every local row into a HalaContact.
        HalaDatabase.getInstance(context).contactDao().observeAllContacts().collect { localContacts ->
            contacts.value = localContacts.map {
                HalaContact(userId = it.userId, name = it.name, phone = it.phone, isOnHala = it.isOnHala)
            }
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // Clearing the flag matters when a later request succeeds after an earlier denial,
            // because the denial message would otherwise keep hiding the list.
            permissionDenied = false
            // First sync — populate local Room DB so contacts show immediately on next open
            scope.launch {
                syncContactsIfPermitted(context, scope)
            }
        } else {
            // This flag is checked first in the content when-block, so after a denial even cached
            // contacts from Room are hidden behind the message.
            permissionDenied = true
        }
    }

    LaunchedEffect(Unit) {
        // Runs once per entry into composition; the RequestPermission contract reports granted
        // without a dialog when the permission is already held, so the callback above, and with it
        // the sync, runs on every open.
        permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
    }

    // Recomputed only when the list or the query changes; a blank or all-space query returns the
    // list as is, otherwise names are matched case-insensitively by substring, e.g. "an" keeps
    // "Dana" and "ANN" but phone numbers are never searched.
    val filtered = remember(contacts.value, query) {
        if (query.isBlank()) contacts.value
        else contacts.value.filter { it.name.contains(query, ignoreCase = true) }
    }

    // Sorting on the lowercased name keeps "alice" ahead of "Bob", which a plain case-sensitive
    // sort would reverse.
    val onHala = remember(filtered) { filtered.filter { it.isOnHala }.sortedBy { it.name.lowercase() } }
    val offHala = remember(filtered) { filtered.filter { !it.isOnHala }.sortedBy { it.name.lowercase() } }

    val listState = rememberLazyListState()
    // Each non-empty section adds its contacts plus one header row, matching the LazyColumn below;
    // 3 on-Hala and 5 other contacts give 4 + 6 = 10, and an empty section adds 0 because no
    // header is drawn for it.
    val totalRows = remember(onHala, offHala) {
        (if (onHala.isNotEmpty()) onHala.size + 1 else 0) + (if (offHala.isNotEmpty()) offHala.size + 1 else 0)
    }
    // Indices copy the LazyColumn order: each idx++ before a loop skips that section's header.
    // With on-Hala [Amy, Ben] and others [Adam, Cara]: Amy 1 gives A=1, Ben 2 gives B=2, header 3,
    // Adam 4 is ignored by putIfAbsent, Cara 5 gives C=5. A letter in both sections therefore
    // points at its on-Hala row, and an empty name files under '#'.
    val letterToIndex = remember(onHala, offHala) {
        buildMap<Char, Int> {
            var idx = 0
            if (onHala.isNotEmpty()) { idx++; onHala.forEach { c -> putIfAbsent(c.name.firstOrNull()?.uppercaseChar() ?: '#', idx); idx++ } }
            if (offHala.isNotEmpty()) { idx++; offHala.forEach { c -> putIfAbsent(c.name.firstOrNull()?.uppercaseChar() ?: '#', idx); idx++ } }
        }
    }
    val availableLetters = remember(letterToIndex) { letterToIndex.keys.sorted() }
    var isDraggingLetter by remember { mutableStateOf(false) }
    // Non-null only while a finger is on the strip; it drives the letter badge, and
    // isDraggingLetter switches the strip colour.
    var activeLetter by remember { mutableStateOf<Char?>(null) }

    Column(modifier.fillMaxSize()) {
        if (isSearching) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Clearing the query on close restores the full list, since the filter stays
                // applied while the title bar is shown.
                IconButton(onClick = { isSearching = false; query = "" }) {
                    ComposableSingletonsContactsScreen.closeSearchIcon()
                }
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    modifier = Modifier.weight(1f).height(48.dp),
                    textStyle = MaterialTheme.typography.bodyMedium,
                    placeholder = { ComposableSingletonsContactsScreen.searchPlaceholder() },
                    shape = RoundedCornerShape(20.dp)
                )
            }
        } else {
            Row(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onDismiss) {
                    ComposableSingletonsContactsScreen.backIcon()
                }
                // Counts every stored contact, not the filtered list, with singular wording for
                // exactly 1.
                Text(
                    text = "${contacts.value.size} contact${if (contacts.value.size == 1) "" else "s"}",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f)
                )
                // Follows isSyncingState, which in this composable is handed only to the refresh
                // action, so the first sync after the permission grant shows no spinner.
                if (isSyncing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp).padding(end = 12.dp),
                        strokeWidth = 2.dp,
                        color = HalaTheme.extendedColors.goldAccent
                    )
                }

                // Small dropdown with the refresh action
                var showMenu by remember { mutableStateOf(false) }

                IconButton(onClick = {
                    isSearching = true
                }) {
                    ComposableSingletonsContactsScreen.searchIcon()
                }

                Box {
                    // Disabled during a refresh so this menu cannot start a second refresh over a
                    // running one.
                    IconButton(onClick = { showMenu = true }, enabled = !isSyncing) {
                        ComposableSingletonsContactsScreen.moreOptionsIcon()
                    }
                    DropdownMenu(
                        expanded = showMenu,
                        onDismissRequest = { showMenu = false }
                    ) {
                        DropdownMenuItem(
                            text = { ComposableSingletonsContactsScreen.refreshMenuText() },
                            onClick = {
                                showMenu = false
                                scope.launch {
                                    // Receives the state object rather than a value so it can set
                                    // and clear the syncing flag itself.
                                    refreshContacts(context, isSyncingState)
                                }
                            }
                        )
                    }
                }
            }
        }

        when {
            // Order matters: a denial wins over both the empty message and the list.
            permissionDenied -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text("Contacts permission is needed to find friends on Hala.")
            }
            // Covers both an empty table and a query that matches nothing.
            filtered.isEmpty() -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text("No contacts found")
            }
            else -> Box(Modifier.weight(1f).fillMaxWidth()) {
                LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    if (onHala.isNotEmpty()) {
                        item {
                            ComposableSingletonsContactsScreen.onHalaHeader(this)
                        }
                        // The "on-" and "off-" prefixes stop the same userId from producing
                        // duplicate keys across the two sections.
                        items(onHala.size, key = { "on-${onHala[it].userId}" }) { i ->
                            val c = onHala[i]
                            // If userId is null, return@ContactRow leaves the click lambda before
                            // onContactSelected, so the tap does nothing.
                            ContactRow(
                                contact = c,
                                isOnHala = true,
                                onClick = {
                                    onContactSelected(c.userId ?: return@ContactRow, c.name)
                                },
                                onInvite = {}
                            )
                        }
                    }
                    if (offHala.isNotEmpty()) {
                        item {
                            ComposableSingletonsContactsScreen.inviteToHalaHeader(this)
                        }
                        // Adding the phone number lets off-Hala entries that share a userId value,
                        // such as null, still get distinct keys as long as their numbers differ.
                        items(offHala.size, key = { "off-${offHala[it].userId}-${offHala[it].phone}" }) { i ->
                            val c = offHala[i]
                            ContactRow(
                                contact = c,
                                isOnHala = false,
                                onClick = {},
                                onInvite = {
                                    val intent = Intent(Intent.ACTION_SENDTO).apply {
                                        // smsto: opens a messaging composer addressed to this
                                        // number, and the sms_body extra pre-fills the invite
                                        // text.
                                        data = Uri.parse("smsto:${c.phone}")
                                        putExtra("sms_body", "Hey! I'm using Hala to chat for free with good friends. Join me: https://invite.example/join")
                                    }
                                    try {
                                        // Throws ActivityNotFoundException when no installed app
                                        // handles SENDTO; catching it keeps the tap from crashing
                                        // the screen.
                                        context.startActivity(intent)
                                    } catch (_: ActivityNotFoundException) {
                                        // No messaging app: the invite is not sent.
                                    }
                                }
                            )
                        }
                    }
                }

                // Vertical drag bar
                Box(
                    Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .width(28.dp)
                        .pointerInput(totalRows, letterToIndex) {
                            // pointerInput restarts this loop whenever totalRows or letterToIndex
                            // change, so the row mapping never uses stale section sizes.
                            awaitPointerEventScope {
                                while (true) {
                                    val down = awaitPointerEvent(PointerEventPass.Main)
                                    val ptr = down.changes.firstOrNull() ?: continue
                                    // Events without a pressed pointer, such as hover or a
                                    // release, do not start a drag.
                                    if (!ptr.pressed) continue
                                    isDraggingLetter = true
                                    ptr.consume()

                                    do {
                                        val move = awaitPointerEvent(PointerEventPass.Main)
                                        // Only the pointer that started the drag is followed; an
                                        // event without it hits continue, which jumps to the
                                        // always-true condition and waits for the next event.
                                        val act = move.changes.firstOrNull { it.id == ptr.id } ?: continue
                                        // Lifting the finger leaves the inner loop so the flags
                                        // below are reset.
                                        if (!act.pressed) break

                                        // Map the finger position to a list row, then to the section letter of that row
                                        val yFrac = (act.position.y / size.height.toFloat()).coerceIn(0f, 1f)
                                        // Worked case: 10 rows, strip 400 px tall, finger at y=200
                                        // gives yFrac 0.5 and row (0.5 × 9).toInt() = 4; the outer
                                        // coerceIn keeps the row in range and at 0 when there are
                                        // no rows.
                                        val row = (yFrac * (totalRows - 1)).toInt().coerceIn(0, maxOf(totalRows - 1, 0))
                                        // Picks the last letter whose start row is at or before
                                        // the finger row; buildMap keeps insertion order and
                                        // indices were inserted ascending, so with A=1, B=2, C=5
                                        // row 4 selects B. Row 0 is the first header, before any
                                        // letter, so no letter is found and nothing scrolls.
                                        val letter = letterToIndex.entries.lastOrNull { it.value <= row }?.key ?: continue
                                        activeLetter = letter
                                        val targetRow = letterToIndex[letter] ?: break

                                        // Estimate center so target row appears vertically centered on finger
                                        val visible = listState.layoutInfo.visibleItemsInfo.size
                                        val center = maxOf(visible / 2, 0)
                                        // With 8 visible items and target row 5, center is 4 and
                                        // the list jumps to row 1 so the target lands about
                                        // mid-screen; near the top the index is clamped at 0.
                                        val scrollIdx = (targetRow - center).coerceAtLeast(0)
                                        scope.launch { listState.scrollToItem(scrollIdx) }

                                        // After list scrolls, try to center-align the target item
                                        // using its actual layout metrics for perfect centering
                                        val targetItem = listState.layoutInfo.visibleItemsInfo
                                            .find { it.index == targetRow }
                                        // Only fine-tunes when the target row is already laid out;
                                        // otherwise the coarse jump stands for this move.
                                        if (targetItem != null) {
                                            val containerCenter = listState.layoutInfo.let {
                                                (it.viewportEndOffset + it.viewportStartOffset) / 2
                                            }
                                            val itemCenter = targetItem.offset + targetItem.size / 2
                                            // Example: viewport 0..800 has center 400 and an item
                                            // at offset 500 with size 60 has center 530, so delta
                                            // is 130 and the list scrolls forward by 130 px.
                                            val delta = (itemCenter - containerCenter).toFloat()
                                            // The 4 px threshold stops a new animation from
                                            // starting on every move event once the row is nearly
                                            // centred.
                                            if (kotlin.math.abs(delta) > 4f) {
                                                scope.launch { listState.animateScrollBy(delta) }
                                            }
                                        }

                                        // Consumes every change of this event, not just the
                                        // tracked pointer.
                                        move.changes.forEach { it.consume() }
                                    } while (true)

                                    // Reset on release, which hides the badge and returns the
                                    // strip to its idle colour.
                                    isDraggingLetter = false
                                    activeLetter = null
                                }
                            }
                        }
                ) {
                    // Persistent thin strip
                    Box(
                        Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 3.dp)
                            .width(3.dp)
                            .fillMaxHeight(0.5f)
                            .background(
                                if (isDraggingLetter)
                                    MaterialTheme.colorScheme.primary
                                else
                                    MaterialTheme.colorScheme.outlineVariant,
                                RoundedCornerShape(2.dp)
                            )
                    )

                    // Letter badge shown in the middle of the bar during drag
                    if (activeLetter != null) {
                        // A 48 dp circle centred on the strip shows the selected letter while
                        // dragging.
                        Box(
                            Modifier
                                .align(Alignment.Center)
                                .size(48.dp)
                                .background(
                                    MaterialTheme.colorScheme.primary,
                                    CircleShape
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = activeLetter.toString(),
                                color = MaterialTheme.colorScheme.onPrimary,
                                style = MaterialTheme.typography.headlineSmall
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Only on-Hala rows react to taps, through clickable(enabled = isOnHala); other rows ignore
 * onClick and show an invite button instead.
 */
@Composable
internal fun ContactRow(
    contact: HalaContact,
    isOnHala: Boolean,
    onClick: () -> Unit,
    onInvite: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = isOnHala, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(contact.name, style = MaterialTheme.typography.titleMedium)
            // The phone number is always shown under the name for both kinds of row.
            Text(
                contact.phone,
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (!isOnHala) {
            // Shown only for contacts not on Hala; the screen passes a lambda that opens the SMS
            // invite for that row.
            TextButton(onClick = onInvite) {
                ComposableSingletonsContactsScreen.inviteButtonText(this)
            }
        }
    }
}
