/*
 * No-op callback, with INSTANCE shared for reuse.
 */
package com.evmevik.app.ui.chat

internal class EmptyAction : () -> Unit {
    companion object { val INSTANCE = EmptyAction() }
    override fun invoke() {}
}
