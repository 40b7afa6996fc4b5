/*
 * A no-argument callback whose invoke does nothing, for places that require a function value.
 */
package com.evmevik.app.ui.chat

/**
 * No-op action; INSTANCE lets callers share one object instead of allocating.
 */
internal class DoNothingAction : () -> Unit {
    companion object { val INSTANCE = DoNothingAction() }
    override fun invoke() {}
}
