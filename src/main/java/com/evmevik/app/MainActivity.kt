/*
 * Runs the app's single activity, whose whole UI is the Compose tree built by App. App keeps every
 * piece of screen state in remembered MutableStates and chooses what to draw from them. A set
 * hardBlockInfo draws the update block. A successful verification, or one skipped in a debug
 * build, draws the signed-in shell. Otherwise one screen per VerificationState is drawn. Intents
 * are read once at launch and again through a new-intent listener, so a share or notification tap
 * arriving while the activity is open is handled the same way. Startup work runs in
 * LaunchedEffects keyed on Unit inside the signed-in branch. The dialogs drawn last read the same
 * states as the screens beneath them.
 */
package com.evmevik.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.evmevik.app.ComposableSingletonsMainActivity as S
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.ui.UpdateRequiredScreen
import com.evmevik.app.ui.auth.VerificationScreen
import com.evmevik.app.ui.auth.VerificationState
import com.evmevik.app.ui.auth.VerificationViewModel
import com.evmevik.app.ui.auth.copyDebugInfo
import com.evmevik.app.ui.auth.runStartupRecovery
import com.evmevik.app.ui.business.BusinessScreen
import com.evmevik.app.ui.chat.ChatScreen
import com.evmevik.app.ui.chatlist.ChatListScreen
import com.evmevik.app.ui.chatlist.ContactsScreen
import com.evmevik.app.ui.chatlist.ExploreHalaDialog
import com.evmevik.app.ui.chatlist.SettingsScreen
import com.evmevik.app.ui.theme.HalaEnglishFontFamily
import com.evmevik.app.ui.theme.HalaTheme
import com.evmevik.app.ui.theme.ThemePreference
import com.evmevik.app.util.AnnouncementNote
import com.evmevik.app.util.CountryProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher activity. Top to bottom: the forced-update block, the crash report of the last run,
 * verification (splash, phone entry, the call), onboarding, the Chats / Business / Settings tabs with
 * "New chat", the open chat, and the dialogs (update, Explore Hala, the announcement, debug info).
 * Shares from other apps wait in [pendingShareText] / [pendingShareImageUris] until a chat is picked;
 * a notification tap opens the chat named by [NotificationHelper.EXTRA_CHAT_ID].
 */
class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the verification state outlives activity recreation,
     * unlike the values App keeps with remember.
     */
    private val model: VerificationViewModel by viewModels()

    /**
     * Filled by takeShare. While it or pendingShareImageUris is non-null, picking a contact goes
     * to resolveShareChat instead of resolveActiveChat.
     */
    var pendingShareText: String? = null

    // The setter has another JVM name, so that it does not clash with setPendingShareImageUris,
    // which the share tasks call.
    @set:JvmName("assignPendingShareImageUris")
    var pendingShareImageUris: List<Uri>? = null

    /**
     * Replaces any earlier pending list with the given one.
     */
    fun setPendingShareImageUris(uris: List<Uri>) { pendingShareImageUris = uris }

    /** A copy of a shared item in the cache, since the sender's read grant ends; null when it cannot be read. */
    fun copySharedUriToCache(uri: Uri): Uri? = try {
        // A random name under cache/shared keeps two shares from overwriting each other; mkdirs
        // creates the folder on first use and changes nothing afterwards.
        val file = File(File(cacheDir, "shared").apply { mkdirs() }, "share_${UUID.randomUUID()}")
        // If the resolver gives no stream the !! throws, and the catch returns null as it does for
        // any read or write error. Callers therefore see either a file Uri or null.
        contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        Uri.fromFile(file)
    } catch (_: Exception) {
        null
    }

    /** Takes a share (text, one image or several) from [intent] into the pending share; false when it is none. */
    private fun takeShare(intent: Intent): Boolean {
        // Only SEND and SEND_MULTIPLE count; any other action returns false at once and leaves
        // both pending fields as they were.
        when (intent.action) {
            Intent.ACTION_SEND -> {
                // Text is stored at once on the calling thread, while the stream is copied on the
                // IO dispatcher and handed back on the main thread. An image can therefore become
                // pending after the contact picker is already showing. A failed copy leaves the
                // text share in place.
                intent.getStringExtra(Intent.EXTRA_TEXT)?.let { pendingShareText = it }
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)?.let { uri ->
                    lifecycleScope.launch(Dispatchers.IO) {
                        val local = copySharedUriToCache(uri) ?: return@launch
                        withContext(Dispatchers.Main) { with(ShareUriPendingSetter(this@MainActivity, local)) { invoke() } }
                    }
                }
            }
            // Several streams are copied together by ShareUriCopyTask off the main thread; a
            // missing list skips the copy.
            Intent.ACTION_SEND_MULTIPLE ->
                IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)?.let { uris ->
                    lifecycleScope.launch(Dispatchers.IO) { with(ShareUriCopyTask(uris, this@MainActivity)) { invoke() } }
                }
            else -> return false
        }
        // Reached for both share actions even when they carried neither text nor a stream, so
        // handle opens the contact picker in that case too.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Everything drawn comes from App; savedInstanceState is not read here.
        setContent { App() }
    }

    @Composable
    private fun App() {
        val activity = this
        // Bound to App's composition, so coroutines launched on it from callbacks, such as the
        // lookup in openChat, are cancelled if App leaves composition.
        val scope = rememberCoroutineScope()
        val prefs = remember { getSharedPreferences("hala_prefs", Context.MODE_PRIVATE) }
        var themeMode by remember { mutableStateOf(ThemePreference.getThemeMode(activity)) }
        val activeChatId = remember { mutableStateOf<String?>(null) }
        val activeChatKnownTitle = remember { mutableStateOf("") }
        val activeChatOtherUserId = remember { mutableStateOf<String?>(null) }
        val showNewChat = remember { mutableStateOf(false) }
        val activeShareText = remember { mutableStateOf<String?>(null) }
        val activeShareImageUris = remember { mutableStateOf<List<Uri>?>(null) }
        val availableUpdate = remember { mutableStateOf<VersionInfo?>(null) }
        val showUpdateDialog = remember { mutableStateOf(false) }
        val hardBlockInfo = remember { mutableStateOf<VersionInfo?>(null) }
        val onboardingStarted = remember { mutableStateOf(false) }
        // Starts at 1. Allow and skip set 2, and any result from the battery settings screen sets
        // 3.
        val onboardingStep = remember { mutableStateOf(1) }
        val showExploreHala = remember { mutableStateOf(false) }
        val breadcrumb = remember { mutableStateOf("") }
        val tokenDebug = remember { mutableStateOf("") }
        val contactSyncTrigger = remember { mutableStateOf(0) }
        val recoverySweepStarted = remember { mutableStateOf(false) }
        var tab by remember { mutableStateOf(0) }
        var showDebugInfo by remember { mutableStateOf(false) }
        var fcmLog by remember { mutableStateOf<String?>(null) }
        // Read once when App first composes; the announcement's button stores the dismissal and
        // clears this flag together.
        var showAnnouncement by remember { mutableStateOf(!AnnouncementNote.isDismissed(activity)) }
        val crashFile = File(filesDir, "last_crash.txt")
        // Null when last_crash.txt is absent. Both buttons of the crash dialog delete the file and
        // clear this, so a report is offered once.
        var crashReport by remember { mutableStateOf(crashFile.takeIf { it.exists() }?.readText()) }
        var skipVerification by remember { mutableStateOf(false) }
        // Taken from the installed app's flags; it alone decides whether the verification skip
        // button and the raw debug copy button appear.
        val debugBuild = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        // Only a grant starts the contact sync; a denial leaves everything as it is.
        val contactsPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) scope.launch { syncContactsAndBumpTrigger(activity, contactSyncTrigger) }
        }
        // The answer is not used; the request only lets the system show its prompt.
        val notificationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
        // The result code is ignored, so returning from the settings screen by any means moves
        // onboarding to step 3.
        val batteryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { onboardingStep.value = 3 }

        // Looks the chat up in the local database first. An id with no stored chat still opens,
        // with an empty title and no other user.
        fun openChat(chatId: String) {
            scope.launch {
                val chat = HalaDatabase.getInstance(activity).chatDao().getChatById(chatId)
                activeChatKnownTitle.value = chat?.title ?: ""
                activeChatOtherUserId.value = chat?.directRecipientUserId
                // Set after the title and other user id, so ChatScreen first composes with this
                // chat's details rather than the previous chat's.
                activeChatId.value = chatId
            }
        }

        fun handle(intent: Intent) {
            // An intent can hold both a share and a chat id. Then both states are set, and the
            // contact picker shows first because showNewChat is checked before activeChatId.
            if (takeShare(intent)) showNewChat.value = true
            intent.getStringExtra(NotificationHelper.EXTRA_CHAT_ID)?.let(::openChat)
        }

        // Handles the intent the activity was started with, once per composition; later intents
        // come through the listener below.
        LaunchedEffect(Unit) { handle(intent) }
        DisposableEffect(Unit) {
            // One Consumer instance, so that the disposal removes the listener that was added.
            val listener = ConsumerFunctionWrapper<Intent> { it?.let(::handle) }
            addOnNewIntentListener(listener)
            // The disposable is given the same listener instance that was added, so it can be
            // taken off when App leaves composition.
            NewIntentListenerDisposable(activity, listener)
        }
        // Given the three update states to fill. A non-null hardBlockInfo swaps every screen below
        // for UpdateRequiredScreen, while availableUpdate and showUpdateDialog drive the update
        // dialog.
        LaunchedEffect(Unit) { checkForUpdates(activity, availableUpdate, showUpdateDialog, hardBlockInfo) }

        HalaTheme(themeMode) {
            Surface(Modifier.fillMaxSize().background(HalaTheme.extendedColors.background), color = Color.Transparent,
                contentColor = MaterialTheme.colorScheme.onBackground) {
                val blockedBy = hardBlockInfo.value
                val state = model.state
                // Checked in order: a hard block beats everything, then a successful or skipped
                // verification, then the remaining verification states.
                if (blockedBy != null) {
                    UpdateRequiredScreen(blockedBy)
                } else if (state is VerificationState.Success || skipVerification) {
                    // Each LaunchedEffect keyed on Unit in this branch starts when the branch
                    // first composes and is cancelled when it leaves, for example when the state
                    // turns to SessionExpired. Coming back starts them all again.
                    LaunchedEffect(Unit) {
                        // These three run one after another in one coroutine: checkFreshStart,
                        // then the recovery sweep, then startup sync and the service.
                        checkFreshStart(model, activity)
                        runRecoverySweep(model, activity, recoverySweepStarted)
                        startupSyncAndService(activity)
                    }
                    LaunchedEffect(Unit) {
                        saveSessionCache(activity)
                        retryPendingSync(activity)
                        // DeviceTokenRegistrar is given tokenDebug, the text shown after Push
                        // token in the debug info dialog.
                        DeviceTokenRegistrar(activity, tokenDebug).run()
                    }
                    // A session that cannot be recovered ends in SessionExpired, and so in re-verification.
                    LaunchedEffect(Unit) { model.runStartupRecovery() }
                    LaunchedEffect(Unit) { pushTraceFlusher(activity) }
                    LaunchedEffect(Unit) { ChatReconciledObserver(activeChatId).run() }
                    LaunchedEffect(Unit) {
                        // The notification permission request is called only after
                        // OnboardingCheck.run returns, in the same coroutine.
                        OnboardingCheck(activity, onboardingStarted, onboardingStep, showExploreHala).run()
                        NotificationPermissionRequest(activity, notificationPermissionLauncher).run()
                    }
                    // While resumed, the chat on screen is the open one, for which no notification is shown.
                    DisposableEffect(activeChatId.value) {
                        // Adding an observer to a lifecycle that is already resumed replays
                        // ON_RESUME to it. The new chat id is therefore recorded as soon as the
                        // key changes, not only at the next resume.
                        val observer = LifecycleEventObserver { _, event ->
                            if (event == Lifecycle.Event.ON_RESUME) CurrentChatTracker.currentOpenChatId = activeChatId.value
                            if (event == Lifecycle.Event.ON_PAUSE) CurrentChatTracker.currentOpenChatId = null
                        }
                        lifecycle.addObserver(observer)
                        ChatIdDisposable(activity, observer, activity, activeChatId)
                    }
                    DisposableEffect(Unit) {
                        val resumeObserver = LifecycleEventObserver { _, event ->
                            if (event == Lifecycle.Event.ON_RESUME) scope.launch { AppResumeSync(activity).run() }
                        }
                        lifecycle.addObserver(resumeObserver)
                        ResumeObserverDisposable(activity, resumeObserver)
                    }
                    // Enabled only while the picker or a chat is open. Back closes the picker
                    // first, then the chat, and otherwise goes to the system.
                    BackHandler(showNewChat.value || activeChatId.value != null) {
                        if (showNewChat.value) showNewChat.value = false else activeChatId.value = null
                    }

                    if (showNewChat.value) {
                        ContactsScreen(
                            onContactSelected = { otherId, name ->
                                scope.launch {
                                    // Tests the activity's pending fields, not the active share
                                    // states. With a share, resolveShareChat is called and this
                                    // code closes the picker; otherwise resolveActiveChat receives
                                    // showNewChat, and the picker is not closed here.
                                    if (pendingShareText != null || pendingShareImageUris != null) {
                                        resolveShareChat(activity, otherId, name, activeChatId, activeChatKnownTitle,
                                            activeChatOtherUserId, activeShareText, activeShareImageUris)
                                        showNewChat.value = false
                                    } else {
                                        resolveActiveChat(activity, otherId, name, activeChatId, activeChatKnownTitle,
                                            activeChatOtherUserId, showNewChat)
                                    }
                                }
                            },
                            onDismiss = { showNewChat.value = false },
                        )
                    } else if (activeChatId.value != null) {
                        // The branch condition has just checked activeChatId as non-null.
                        // onShareConsumed clears both share states, so a share keeps being handed
                        // to ChatScreen until it reports it used.
                        ChatScreen(
                            chatId = activeChatId.value!!,
                            chatTitle = activeChatKnownTitle.value,
                            otherUserId = activeChatOtherUserId.value,
                            shareText = activeShareText.value,
                            shareImageUris = activeShareImageUris.value,
                            onShareConsumed = { activeShareText.value = null; activeShareImageUris.value = null },
                            onBack = { activeChatId.value = null },
                            onOpenChat = ::openChat,
                        )
                    } else {
                        Scaffold(
                            containerColor = Color.Transparent,
                            bottomBar = {
                                NavigationBar {
                                    // The shared icon and label entries are invoked directly, with
                                    // the current composer and 0 as their two arguments.
                                    NavigationBarItem(tab == 0, { tab = 0 }, { S.chatsTabIcon(currentComposer, 0) },
                                        label = { S.chatsTabLabel(currentComposer, 0) })
                                    NavigationBarItem(tab == 1, { tab = 1 }, { S.businessTabIcon(currentComposer, 0) },
                                        label = { S.businessTabLabel(currentComposer, 0) })
                                    NavigationBarItem(tab == 2, { tab = 2 }, { S.settingsTabIcon(currentComposer, 0) },
                                        label = { S.settingsTabLabel(currentComposer, 0) })
                                }
                            },
                            floatingActionButton = {
                                if (tab == 0) FloatingActionButton({ showNewChat.value = true }) { S.newChatIcon(currentComposer, 0) }
                            },
                        ) { padding ->
                            val modifier = Modifier.padding(padding)
                            // Tab 0 is Chats, 1 is Business, and any other value shows Settings.
                            when (tab) {
                                0 -> ChatListScreen(onChatClick = { chatId, _ -> openChat(chatId) }, modifier = modifier)
                                1 -> BusinessScreen(modifier)
                                else -> SettingsScreen(themeMode, { themeMode = it }, { showDebugInfo = true }, modifier)
                            }
                        }
                    }

                    // Only one of onboarding, ExploreHalaDialog and the announcement shows at a
                    // time, in that order of priority; the debug info dialog below can appear over
                    // any of them.
                    if (onboardingStarted.value) {
                        // Allow asks for the contacts permission and moves to step 2 without
                        // waiting for the answer. Done stores onboarding_permissions_done, ends
                        // onboarding and may show ExploreHalaDialog once.
                        Onboarding(onboardingStep.value,
                            allow = {
                                contactsPermissionRequest(activity, contactsPermissionLauncher, breadcrumb)
                                onboardingStep.value = 2
                            },
                            skip = { onboardingStep.value = 2 },
                            openSettings = { batteryOptimizationRequest(batteryLauncher, onboardingStep, activity) },
                            done = {
                                prefs.edit().putBoolean("onboarding_permissions_done", true).apply()
                                onboardingStarted.value = false
                                maybeShowExploreHalaOnce(activity, showExploreHala)
                            })
                    } else if (showExploreHala.value) {
                        ExploreHalaDialog(onDismiss = { showExploreHala.value = false })
                    } else if (showAnnouncement) {
                        // onDismissRequest does nothing, so neither back nor an outside tap closes
                        // it; its button records the dismissal through AnnouncementNote.
                        AlertDialog(
                            onDismissRequest = {},
                            title = { S.halaSupportTitle(currentComposer, 0) },
                            text = {
                                Text(
                                    with(AnnouncementNote) { "$NOTE_BODY_BEFORE_EMAIL\n\n$SUPPORT_EMAIL\n$SUPPORT_WEBSITE\n\n$NOTE_BODY_AFTER_EMAIL" },
                                    Modifier.verticalScroll(rememberScrollState()),
                                )
                            },
                            confirmButton = {
                                TextButton({ AnnouncementNote.dismiss(activity); showAnnouncement = false }, content = S.gotItLabel)
                            },
                        )
                    }
                    if (showDebugInfo) {
                        AlertDialog(
                            onDismissRequest = { showDebugInfo = false },
                            title = { S.debugInfoTitle(currentComposer, 0) },
                            text = {
                                Column(Modifier.verticalScroll(rememberScrollState())) {
                                    // Shows the push token text, the contacts breadcrumb and the
                                    // view model's startup log.
                                    Text("Push token: ${tokenDebug.value}\nContacts: ${breadcrumb.value}\nStartup:${model.startupDebugLog}")
                                    fcmLog?.let { Text(it) }
                                    TextButton({
                                        // Clearing the flag, setting step 1 and starting
                                        // onboarding replays onboarding from its first dialog at
                                        // once, and closes this dialog.
                                        prefs.edit().putBoolean("onboarding_permissions_done", false).apply()
                                        onboardingStep.value = 1
                                        onboardingStarted.value = true
                                        showDebugInfo = false
                                    }, content = S.resetOnboardingLabel)
                                    TextButton({
                                        // Read only on request and replaced on each press; a
                                        // missing file shows a placeholder instead of an error.
                                        fcmLog = File(filesDir, "fcm_debug_log.txt").takeIf { it.exists() }?.readText() ?: "(no FCM log)"
                                    }, content = S.viewFcmLogLabel)
                                }
                            },
                            confirmButton = { TextButton({ showDebugInfo = false }, content = S.closeLabel) },
                        )
                    }
                } else when (state) {
                    // Shown while the stored session is being checked.
                    VerificationState.CheckingExistingSession -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(24.dp)) {
                            Text("Hala", fontFamily = HalaEnglishFontFamily, style = MaterialTheme.typography.displayMedium)
                            CircularProgressIndicator()
                        }
                    }
                    // A debuggable build passes a skip action, which forces the signed-in branch
                    // through skipVerification; a release build passes null and gets no skip
                    // button.
                    VerificationState.Idle -> PhoneEntry(
                        verify = { region, raw -> model.startVerification(activity, region, raw) },
                        skip = if (debugBuild) ({ skipVerification = true }) else null,
                    )
                    // The effect is keyed on Unit, so forceReVerification runs once each time this
                    // state is entered.
                    VerificationState.SessionExpired -> LaunchedEffect(Unit) { model.forceReVerification(activity) }
                    else -> Column(Modifier.fillMaxSize()) {
                        // The weight leaves room below for the optional debug button; onTryAgain
                        // returns the model to Idle, and so to phone entry.
                        VerificationScreen(state, onTryAgain = model::resetToIdle, modifier = Modifier.weight(1f))
                        val clipboard = LocalClipboardManager.current
                        val debugInfo = (state as? VerificationState.Error)?.debugInfo
                        // Requires both a debuggable build and an Error state with debug info.
                        if (debugBuild && debugInfo != null) {
                            TextButton({ copyDebugInfo(clipboard, state) }, content = S.debugCopyRawTextLabel)
                        }
                    }
                }

                val update = availableUpdate.value
                // Drawn after the main content so it sits on top; a hard block hides it even when
                // an update is held.
                if (blockedBy == null && showUpdateDialog.value && update != null) {
                    // Read from UpdateInstaller, so the dialog recomposes as the download moves.
                    // At Downloading with percent 42 it shows "Downloading update... 42%" and
                    // disables the confirm button; at Failed the button reads Retry.
                    val download = UpdateInstaller.downloadState.value
                    AlertDialog(
                        onDismissRequest = { showUpdateDialog.value = false },
                        title = { S.updateAvailableTitle(currentComposer, 0) },
                        text = {
                            Text(when (download) {
                                is UpdateDownloadState.Downloading -> "Downloading update... ${download.percent}%"
                                is UpdateDownloadState.Failed -> download.message
                                else -> "Hala ${update.versionName}\n\n${update.releaseNotes}".trim()
                            })
                        },
                        confirmButton = {
                            TextButton(
                                { UpdateInstaller.downloadAndInstall(activity, update.apkUrl, update.versionName, update.versionCode) },
                                enabled = download !is UpdateDownloadState.Downloading,
                                content = if (download is UpdateDownloadState.Failed) S.retryLabel else S.updateLabel,
                            )
                        },
                        dismissButton = { TextButton({ showUpdateDialog.value = false }, content = S.laterLabel) },
                    )
                }
                // Drawn last, so it sits above every other dialog; it has no outside dismissal, so
                // one of its two buttons must be pressed.
                crashReport?.let { report ->
                    AlertDialog(
                        onDismissRequest = {},
                        text = { Text("Hala closed unexpectedly last time. Send the crash report?") },
                        confirmButton = {
                            TextButton({
                                // The chooser lets the user pick the sending app. The file is
                                // deleted right after the chooser starts, whether or not anything
                                // is sent.
                                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_EMAIL, arrayOf(AnnouncementNote.SUPPORT_EMAIL))
                                    .putExtra(Intent.EXTRA_SUBJECT, "Hala crash report")
                                    .putExtra(Intent.EXTRA_TEXT, report), null))
                                crashFile.delete()
                                crashReport = null
                            }, content = S.sendCrashReportLabel)
                        },
                        dismissButton = {
                            TextButton({ crashFile.delete(); crashReport = null }, content = S.continueWithoutSendingLabel)
                        },
                    )
                }
            }
        }
    }

    /** Onboarding step 1 (permissions), 2 (running in the background) and 3 (autostart). */
    @Composable
    private fun Onboarding(step: Int, allow: () -> Unit, skip: () -> Unit, openSettings: () -> Unit, done: () -> Unit) {
        // None of these dialogs can be dismissed from outside; any step other than 1 or 2 draws
        // the step-3 dialog.
        when (step) {
            1 -> AlertDialog(
                onDismissRequest = {},
                title = { Text("Welcome to Hala") },
                text = { Text("Allow Hala to read your contacts, so that you can find the friends who use Hala.") },
                confirmButton = { TextButton(allow, content = S.allowLabel) },
                dismissButton = { TextButton(skip, content = S.skipLabel) },
            )
            2 -> AlertDialog(
                onDismissRequest = {},
                title = { S.oneMoreStepTitle(currentComposer, 0) },
                text = { S.runInBackgroundText(currentComposer, 0) },
                confirmButton = { TextButton(openSettings, content = S.openSettingsLabel) },
            )
            else -> AlertDialog(
                onDismissRequest = {},
                title = { S.almostDoneTitle(currentComposer, 0) },
                text = { S.autostartText(currentComposer, 0) },
                confirmButton = { TextButton(done, content = S.doneLabel) },
            )
        }
    }

    /** Phone entry: the country (from the SIM or the locale at first) and the number to verify. */
    @Composable
    private fun PhoneEntry(verify: (regionCode: String, rawNumber: String) -> Unit, skip: (() -> Unit)?) {
        // Loaded once per composition of PhoneEntry.
        val countries = remember { CountryProvider.getAllCountries() }
        // Starts from the detected default region and changes only through the dropdown.
        var region by remember { mutableStateOf(CountryProvider.detectDefaultRegionCode(this)) }
        var number by remember { mutableStateOf("") }
        var picking by remember { mutableStateOf(false) }
        // The call is detected through the call log and the call state; verification starts whatever the answer.
        val callPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { verify(region, number) }
        Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.spacedBy(16.dp, Alignment.CenterVertically)) {
            Text("Enter your phone number", style = MaterialTheme.typography.headlineSmall)
            Box {
                // When the region is not in the list, the button shows the bare region code.
                val country = countries.firstOrNull { it.regionCode == region }
                OutlinedButton({ picking = true }, Modifier.fillMaxWidth()) { Text(country?.let { "${it.name} (${it.dialCode})" } ?: region) }
                DropdownMenu(picking, { picking = false }) {
                    countries.forEach { c ->
                        DropdownMenuItem({ Text("${c.name} (${c.dialCode})") }, { region = c.regionCode; picking = false })
                    }
                }
            }
            OutlinedTextField(number, { number = it }, Modifier.fillMaxWidth(), label = { Text("Phone number") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
            // Disabled while the number is blank. The press asks for the call log and phone state
            // permissions, and the launcher's result callback starts verification with the region
            // and number current at that moment.
            Button({ callPermissions.launch(arrayOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE)) }, Modifier.fillMaxWidth(), enabled = number.isNotBlank(), content = S.verifyMyNumberLabel)
            // Debug builds only, as its label says.
            if (skip != null) TextButton(skip, content = S.debugSkipToChatListLabel)
        }
    }

    /**
     * A getter and setters for the MutableStates that App hands out, so code outside App can
     * change the open chat, the debug token text and onboarding through those handles.
     */
    companion object {
        fun readActiveChatId(activeChatId: MutableState<String?>): String? = activeChatId.value

        fun writeActiveChatId(activeChatId: MutableState<String?>, chatId: String) { activeChatId.value = chatId }

        fun showTokenDebug(tokenDebug: MutableState<String>, text: String) { tokenDebug.value = text }

        fun setOnboardingStarted(onboardingStarted: MutableState<Boolean>, started: Boolean) { onboardingStarted.value = started }

        fun setOnboardingStep(onboardingStep: MutableState<Int>, step: Int) { onboardingStep.value = step }

        /** Shows Explore Hala the first time only. */
        fun maybeShowExploreHalaOnce(activity: MainActivity, showExploreHala: MutableState<Boolean>) {
            val prefs = activity.getSharedPreferences("hala_prefs", Context.MODE_PRIVATE)
            // The flag is written before the dialog is shown, so the dialog is not offered again
            // even if this run ends before it appears.
            if (prefs.getBoolean("explore_hala_shown", false)) return
            prefs.edit().putBoolean("explore_hala_shown", true).apply()
            showExploreHala.value = true
        }
    }
}
