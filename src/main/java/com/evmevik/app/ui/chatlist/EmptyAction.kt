/*
 * Shared callback that does nothing, for slots needing a no-op action.
 */
package com.evmevik.app.ui.chatlist

internal object EmptyAction : () -> Unit {
    override fun invoke() {}
}
