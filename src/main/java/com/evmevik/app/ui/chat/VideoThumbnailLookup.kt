package com.evmevik.app.ui.chat

/**********
 * Looks up a video thumbnail by media id.
 **********/
internal class VideoThumbnailLookup(
    private val videoThumbnailsByMediaId: Map<String, String>
) : (String) -> String? {
    /**********
     * Returns null when no thumbnail is known for the media id.
     **********/
    override fun invoke(mediaUrl: String): String? {
        // A lookup by exact key: any id missing from the map yields null.
        return videoThumbnailsByMediaId[mediaUrl]
    }
}
