package com.evmevik.app.ui.chat

/**
 * Stateless callback that ignores every call; one instance serves everywhere.
 */
object NoOpCallbackTwo : () -> Unit {
    override fun invoke() {}
}
