/*
 * Resolves which video URLs a chat message should show and writes them into Compose state,
 * preferring local files that are checked to exist and be non-empty. A grid of several local files
 * is trusted as a whole; without a saved URI the repository is polled instead; a saved URI whose
 * file is gone sets the deleted flag. Successful local checks also record the message in the
 * package-level verified caches.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.remote.db.MessageRepository

import java.io.File

import kotlinx.coroutines.delay

internal suspend fun loadVideoUrls(
    context: Context,
    message: MessageEntity,
    videoUrls: MutableState<List<String>>,
    isVideoVerifiedLocallySaved: MutableState<Boolean>,
    isVideoGenuinelyDeleted: MutableState<Boolean>,
    videoFetchExhausted: MutableState<Boolean>
) {
            // Null paths give an empty list, and blank entries are dropped, so "a,,b" yields [a,
            // b].
            val currentPaths = message.allLocalMediaPaths?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
            // Skips all work when this state is already verified and holds at least as many URLs
            // as there are local paths.
            if (videoUrls.value.isNotEmpty() && isVideoVerifiedLocallySaved.value && videoUrls.value.size >= currentPaths.size) {
                return
            }

            // Trust a multi-item grid whose local files all still exist and are non-empty.
            if (currentPaths.size > 1 && videoUrls.value.isNotEmpty() && currentPaths.size >= videoUrls.value.size) {
                // Any parse or I/O exception counts as a missing file, so a single bad path
                // disqualifies the whole grid.
                val allGridFilesExist = currentPaths.all { pathStr ->
                    try {
                        val uri = Uri.parse(pathStr)
                        if (uri.scheme == "file") {
                            val f = File(uri.path ?: "")
                            f.exists() && f.length() > 0
                        } else {
                            // Content URIs are checked through a read descriptor's size, and a
                            // null descriptor counts as missing.
                            context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize > 0 } ?: false
                        }
                    } catch (e: Exception) { false }
                }

                if (allGridFilesExist) {
                    videoUrls.value = currentPaths
                    isVideoVerifiedLocallySaved.value = true
                    verifiedLocalMessageCache.add(message.id)
                    verifiedLocalUrlCache[message.id] = currentPaths
                    return
                }
            }

            // Without a local saved URI, poll the repository up to 8 times, one second apart.
            val imageUriStr = message.localSavedUri
            if (imageUriStr == null) {
                // The first non-empty result ends the loop, so this waits at most about eight
                // seconds.
                repeat(8) {
                    val fetched = MessageRepository.getVideosForMessage(message.id)
                    if (fetched.isNotEmpty()) {
                        videoUrls.value = fetched
                        return
                    }
                    delay(1_000)
                }
                // Set only after all eight attempts came back empty.
                videoFetchExhausted.value = true
                return
            }

            // Check that the local saved file or content URI still exists and is non-empty.
            val isRealUnavailable = try {
                val uri = Uri.parse(imageUriStr)
                if (uri.scheme == "file") {
                    val f = File(uri.path ?: "")
                    !f.exists() || f.length() <= 0
                } else {
                    // Here a null descriptor means unavailable, the inverse form of the grid check
                    // above.
                    context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize <= 0 } ?: true
                }
            } catch (e: Exception) {
                true
            }
            
            if (isRealUnavailable) {
                isVideoGenuinelyDeleted.value = true
                // The thumbnail cache is keyed by the saved URI string, so the stale entry is
                // dropped with it.
                videoThumbCache.remove(imageUriStr)
                return
            }

            isVideoVerifiedLocallySaved.value = true
            if (currentPaths.size > 1) {
                // Multi-video messages use their local paths directly.
                videoUrls.value = currentPaths
                verifiedLocalUrlCache[message.id] = currentPaths
            } else {
                val allVideos = MessageRepository.getVideosForMessage(message.id)
                // A repository list is used only when it holds more than one URL; one or none
                // falls back to [imageUriStr].
                val finalUrls = if (allVideos.isNotEmpty() && allVideos.size > 1) allVideos else listOf(imageUriStr)
                videoUrls.value = finalUrls
                verifiedLocalUrlCache[message.id] = finalUrls
            }
}
