package com.evmevik.app

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copies shared URIs to the cache and, if any were copied, sets them as the pending share on the main thread. */
internal class ShareUriCopyTask(
    private val uris: ArrayList<Uri>,
    private val activity: MainActivity
) {
    suspend operator fun CoroutineScope.invoke() {
        val copied = ArrayList<Uri>()
        uris.forEach { uri ->
            activity.copySharedUriToCache(uri)?.let { copied.add(it) }
        }
        // When every copy returns null, nothing is set and the current pending share stays.
        if (copied.isEmpty()) return
        // Only this update hops to the main thread; the copies run on the caller's dispatcher.
        withContext(Dispatchers.Main) { activity.setPendingShareImageUris(copied) }
    }
}
