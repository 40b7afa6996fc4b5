package com.evmevik.app.ui.chat

/**
 * Shared callback that does nothing, for slots needing no action.
 */
object NoOpDownloadClick : () -> Unit {
    override fun invoke() {}
}
