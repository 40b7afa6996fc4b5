package com.evmevik.app

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/** Sets the single shared image URI as the pending share. */
internal class ShareUriPendingSetter(
    private val activity: MainActivity,
    private val localUri: Uri
) {
    suspend operator fun CoroutineScope.invoke() {
        // The one URI is passed on as a single-element list.
        activity.setPendingShareImageUris(listOf(localUri))
    }
}
