/*
 * Maps a lazy-list index to the content type of the forwardable user at that index; it may be
 * null.
 */
package com.evmevik.app.ui.chat

import com.evmevik.app.data.remote.db.ChatRepository

internal class ForwardContactTypeAt(
    private val contentType: (ChatRepository.ForwardableUser) -> Any?,
    private val items: List<ChatRepository.ForwardableUser>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
