/*
 * Wraps a no-argument callback so that invoking the object simply runs it.
 */
package com.evmevik.app.ui.chat

internal class ChatScreenDownloadAllCallback(
    private val onDownloadAll: () -> Unit
) {
    operator fun invoke() {
        onDownloadAll()
    }
}
