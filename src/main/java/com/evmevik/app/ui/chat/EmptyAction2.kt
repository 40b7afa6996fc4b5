package com.evmevik.app.ui.chat

/**
 * No-op action; INSTANCE lets callers share one object instead of allocating.
 */
internal class EmptyAction2 : () -> Unit {
    companion object { val INSTANCE = EmptyAction2() }
    override fun invoke() {}
}
