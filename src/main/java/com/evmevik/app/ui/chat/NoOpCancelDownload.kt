package com.evmevik.app.ui.chat

/**
 * Stateless callback that ignores every call; one instance serves everywhere.
 */
object NoOpCancelDownload : () -> Unit {
    override fun invoke() {}
}
