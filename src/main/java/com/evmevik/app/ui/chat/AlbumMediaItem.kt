/*
 * Holds one photo or video entry in a chat album, plus a check for web URLs.
 */
package com.evmevik.app.ui.chat

data class AlbumMediaItem(
    val url: String,
    val isVideo: Boolean,
    val durationSeconds: Int? = null,
    val messageId: String = "",
    val index: Int = 0
) {
    val isRemoteMedia: Boolean
        get() = url.startsWith("http://") || url.startsWith("https://")
}
