/*
 * Fills Compose state with one chat message's image URIs from suspend code. The six-argument
 * overload returns early on state already verified, then prefers multiple local paths that all
 * resolve, then the single saved URI, and otherwise polls MessageRepository and flags exhaustion.
 * The two-argument overload only polls. isLocalMediaAvailable is the shared check that a URI
 * resolves to non-empty data.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.remote.db.MessageRepository
import com.evmevik.app.util.SyncDebugLog
import java.io.File
import kotlinx.coroutines.delay

/** Background coroutine body that fills the image state for one message, or flags it as
 *  deleted from the device or as exhausted after repeated fetch attempts. */
internal suspend fun loadMessageImages(
    message: MessageEntity,
    context: Context,
    imageUrls: MutableState<List<String>>,
    isVerifiedLocallySaved: MutableState<Boolean>,
    isGenuinelyDeletedFromDevice: MutableState<Boolean>,
    imageFetchExhausted: MutableState<Boolean>,
) {
    // Null, empty or comma-padded values shrink to real entries, e.g. "a,,b," gives [a, b].
    val messageLocalImagesList = message.allLocalMediaPaths?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
    // Already verified and covering every local path, e.g. 3 URLs against 2 paths, so nothing is
    // redone.
    if (imageUrls.value.isNotEmpty() && isVerifiedLocallySaved.value && imageUrls.value.size >= messageLocalImagesList.size) {
        return
    }

    // Needs more than one path and every one resolving; otherwise control falls through to the
    // saved-URI or polling branch.
    if (messageLocalImagesList.size > 1 && imageUrls.value.isNotEmpty() && messageLocalImagesList.size >= imageUrls.value.size && messageLocalImagesList.all { isLocalMediaAvailable(it, context) }) {
        imageUrls.value = messageLocalImagesList
        isVerifiedLocallySaved.value = true
        verifiedLocalUrlCache[message.id] = messageLocalImagesList
        return
    }

    if (message.localSavedUri != null) {
        // Check if the local file actually exists
        val fileExists = isLocalMediaAvailable(message.localSavedUri, context)
        if (!fileExists) {
            // The local file is gone; flag it for the UI.
            isGenuinelyDeletedFromDevice.value = true
            return
        }

        isVerifiedLocallySaved.value = true
        val realImages = MessageRepository.getImagesForMessage(message.id)
        // With no repository rows the saved URI is shown alone, so this list is never empty.
        val finalUrls = realImages.ifEmpty { listOf(message.localSavedUri) }
        imageUrls.value = finalUrls
        verifiedLocalUrlCache[message.id] = finalUrls
    } else {
        var found = false
        // Eight queries, each empty one followed by a one-second pause, so giving up takes about
        // eight seconds.
        for (attempt in 0 until 8) {
            val realImages = MessageRepository.getImagesForMessage(message.id)
            SyncDebugLog.log(context, "IMAGE_GROUP_FETCH messageId=${message.id} attempt=${attempt+1} count=${realImages.size}")
            if (realImages.isNotEmpty()) {
                imageUrls.value = realImages
                found = true
                break
            }
            delay(1000)
        }
        // Polled images are not cached or marked verified; only exhaustion is flagged here.
        if (!found) imageFetchExhausted.value = true
    }
}

/** Polls the repository for a message's images, retrying up to five times with a delay after each empty result. */
suspend fun loadMessageImages(
    message: MessageEntity,
    imageUrls: MutableState<List<String>>
) {
    // Five queries with a 1.5 s pause after each empty one; after that the state keeps its prior
    // value.
    for (attempt in 0..4) {
        val localPaths = MessageRepository.getImagesForMessage(message.id)
        if (localPaths.isNotEmpty()) {
            imageUrls.value = localPaths
            return
        }
        delay(1500L)
    }
}

/**
 * Any exception yields false.
 */
private fun isLocalMediaAvailable(path: String, context: Context): Boolean {
    return try {
        val u = Uri.parse(path)
        // Other schemes go through the content resolver and must open read-only with a positive
        // stat size.
        if (u.scheme == "file") {
            val f = File(u.path ?: "")
            f.exists() && f.length() > 0
        } else {
            context.contentResolver.openFileDescriptor(u, "r")?.use { it.statSize > 0 } ?: false
        }
    } catch (e: Exception) { false }
}
