package com.evmevik.app.ui.chat

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState

import com.evmevik.app.data.local.DownloadState
import com.evmevik.app.data.remote.db.MessageRepository

/**********
 * Resolves the download state and local path of a media url.
 **********/
internal class MediaStateLookup(
    private val context: Context
) {
    /**********
     * Collects the media state, seeded with the cached value.
     **********/
    @Composable
    fun invoke(url: String): Pair<DownloadState?, String?> {
        val mediaStateFlow = MessageRepository.observeMedia(context, url)
        // Seeding with the cached state shows a known value on the first frame, before the flow
        // emits.
        val latestState = mediaStateFlow.collectAsState(
            initial = MessageRepository.getCachedMediaState(url)
        )
        // Both parts are null while no state is available, whether cached or emitted.
        return latestState.value?.state to latestState.value?.localPath
    }
}
