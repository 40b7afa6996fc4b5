/*
 * Wires process-wide startup for the app. It starts the settings store, then on an IO coroutine
 * deletes earlier debug log files and logs database table counts. It starts the download, media
 * and watchdog helpers and installs a crash handler that saves a redacted report before passing
 * the crash on. Each time a network becomes available, it retries pending work, refreshes the
 * session and syncs all chats. The companion object keeps at most one phone-contacts observer,
 * whose bursts of changes collapse into a single contact sync.
 */
package com.evmevik.app

import android.app.Application
import android.content.Context
import android.database.ContentObserver
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import androidx.startup.AppInitializer
import androidx.work.Configuration
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.russhwolf.settings.SettingsInitializer
import com.evmevik.app.data.remote.db.ContactRepository
import com.evmevik.app.data.remote.db.MessageRepository
import com.evmevik.app.util.SendManager
import com.evmevik.app.util.SendRetryRegistry
import com.evmevik.app.util.SessionRecovery
import com.evmevik.app.util.StuckSendWatchdog
import com.evmevik.app.util.SyncDebugLog
import java.io.File
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HalaApplication : Application(), Configuration.Provider {
    
    companion object {
        /**
         * Kept so that unregisterContactObserver can hand the same instance back to the content
         * resolver.
         */
        private var contactContentObserver: ContentObserver? = null
        /**
         * Set only after registerContentObserver succeeds, so a failed registration leaves it
         * false and a later call tries again.
         */
        @Volatile
        private var contactObserverRegistered = false
        /**
         * Each onChange cancels this job and replaces it, so only the last change in a two-second
         * quiet window reaches syncContacts; changes at 0s, 1s and 1.5s give one sync at about
         * 3.5s.
         */
        private var contactChangeDebounceJob: Job? = null

        fun registerContactObserver(context: Context) {
            if (contactObserverRegistered) return
            try {
                val handler = Handler(Looper.getMainLooper())
                val observer = object : ContentObserver(handler) {
                    override fun onChange(selfChange: Boolean) {
                        super.onChange(selfChange)
                        // Debounce bursts of contact changes before syncing
                        contactChangeDebounceJob?.cancel()
                        // A fresh scope is created for every change and is tied to no lifecycle;
                        // any exception from the sync is swallowed.
                        contactChangeDebounceJob = CoroutineScope(Dispatchers.IO).launch {
                            delay(2000)
                            try {
                                ContactRepository.syncContacts(context.applicationContext)
                            } catch (_: Exception) {}
                        }
                    }
                }
                // Passing true also reports changes on descendant URIs of the phone data URI.
                context.applicationContext.contentResolver.registerContentObserver(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    true,
                    observer
                )
                contactContentObserver = observer
                contactObserverRegistered = true
            } catch (_: Exception) {}
        }

        /**
         * The fields are cleared even if unregistering throws, so a later registerContactObserver
         * call can register again.
         */
        fun unregisterContactObserver(context: Context) {
            try {
                contactContentObserver?.let {
                    context.applicationContext.contentResolver.unregisterContentObserver(it)
                }
            } catch (_: Exception) {}
            contactContentObserver = null
            contactObserverRegistered = false
        }
    }

    // No androidx.startup provider runs (no manifest merger): WorkManager takes its configuration
    // from here, and onCreate starts the settings store the Supabase client keeps its session in.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        AppInitializer.getInstance(this).initializeComponent(SettingsInitializer::class.java)

        // Clear old debug logs on startup
        CoroutineScope(Dispatchers.IO).launch {
            // Deleting these files first means the table-count line below is written after the
            // cleanup, because both run in the same coroutine.
            val logFiles = listOf("global_sync_log.txt", "fcm_debug_log.txt", "tick_debug_log.txt", "sync_debug_log.txt")
            for (fileName in logFiles) {
                try {
                    val file = File(filesDir, fileName)
                    if (file.exists()) {
                        file.delete()
                    }
                } catch (_: Exception) {}
            }
            
            // DB table counts at startup
            try {
                val db = com.evmevik.app.data.local.HalaDatabase.getInstance(this@HalaApplication)
                val chatCount = db.chatDao().getChatCount()
                // Loads every message row just to count them, so this cost grows with the size of
                // the local store.
                val msgCount = db.messageDao().getAllMessagesDebug().size
                SyncDebugLog.log(this@HalaApplication, "DB_TABLE_COUNTS_AT_STARTUP chats=" + chatCount + " messages=" + msgCount)
            } catch (e: Exception) {
                SyncDebugLog.log(this@HalaApplication, "DB_TABLE_COUNTS_FAILED error=" + e.message)
            }
        }

        // Initialize download queue manager
        com.evmevik.app.util.DownloadQueueManager.init(this)
        // Verified ticks from the profiles cached on an earlier run, on the first frame.
        com.evmevik.app.util.ProfileCache.loadFromDisk(this)

        // Initialize MediaProcessor for async media processing
        com.evmevik.app.util.MediaProcessor.start(this, SendManager.scope)

        // Start the stuck-send watchdog
        StuckSendWatchdog.start(this, SendManager.scope)

        // Captured before replacement so the new handler can chain to it; it is null when no
        // handler was set.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // Overwrites the file, so only the latest crash is kept; a failed write is
                // swallowed so delegation below still happens.
                File(filesDir, "last_crash.txt").writeText(
                    sanitizeCrashText(
                        "Time: ${Date()}\nThread: ${thread.name}\nMessage: ${throwable.message}" +
                            "\n\nStack trace:\n${throwable.stackTraceToString()}"
                    )
                )
            } catch (_: Exception) { }
            // Delegating keeps the platform's normal crash handling, and any previously installed
            // reporter, after the report is saved.
            defaultHandler?.uncaughtException(thread, throwable)
        }

        // Retry pending work and resync when the network returns
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // onAvailable runs for every network that gains internet capability, so the retries and
        // sync below can run several times in a row.
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    // Retry pending sync operations
                    CoroutineScope(Dispatchers.IO).launch {
                        // Runs in its own IO scope, with no ordering against the SendManager.scope
                        // block below.
                        try {
                            MessageRepository.retryPendingSyncOperations(applicationContext)
                        } catch (_: Exception) {}
                    }
                    // Also retry SendRetryRegistry entries
                    SendRetryRegistry.retryAll()
                    // Inside this coroutine the session refresh completes before syncAllChats
                    // starts.
                    SendManager.scope.launch {
                        FirebaseCrashlytics.getInstance().log("BG_SYNC: network_available refreshIfPossible start")
                        SessionRecovery.refreshIfPossible(applicationContext, "network_available")

                        FirebaseCrashlytics.getInstance().log("BG_SYNC: network_available syncAllChats start")
                        MessageRepository.syncAllChats(applicationContext, "network_available")
                    }
                }
            }
        )

        // Register phone contact observer for auto-sync
        registerContactObserver(this)
    }

    /**
     * Android calls onTerminate only in emulated process environments, never on production
     * devices, so this unregister rarely runs.
     */
    override fun onTerminate() {
        super.onTerminate()
        unregisterContactObserver(this)
    }

    private fun sanitizeCrashText(raw: String): String {
        return raw
            .replace(Regex("\\+\\d{7,15}"), "[phone redacted]")
            .replace(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"), "[id redacted]")
            .replace(Regex("(https?://[^\\s?]+)\\?[^\\s\"]*"), "$1?[params redacted]")
    }
}
