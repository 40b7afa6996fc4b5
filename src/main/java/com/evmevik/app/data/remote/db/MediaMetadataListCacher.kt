/*
 * Stores a message's media metadata list in the shared cache keyed by message id, skipping empty
 * lists so earlier entries survive.
 */
package com.evmevik.app.data.remote.db

import com.evmevik.app.data.local.MediaMetadataEntity

internal class MediaMetadataListCacher(
    private val messageId: String,
) {
    operator fun invoke(list: List<MediaMetadataEntity>) {
        if (list.isNotEmpty()) {
            MessageRepository.mediaMetadataListCache[messageId] = list
        }
    }
}
