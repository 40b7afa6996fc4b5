/*
 * A shared click handler that ignores every tap.
 */
package com.evmevik.app.ui.chat

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
