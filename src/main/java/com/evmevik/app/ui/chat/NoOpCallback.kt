package com.evmevik.app.ui.chat

/**
 * Callback with an empty body, used where an action is required.
 */
object NoOpCallback : () -> Unit {
    override fun invoke() {}
}
