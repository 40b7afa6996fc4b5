package com.evmevik.app.ui.chat

/**
 * Provider for a fixed real progress value
 */
class RealProgressProvider(
    private val realProgress: Float
) : () -> Float {
    /**
     * Returns the value fixed at construction, so changed progress needs a new provider.
     */
    override fun invoke(): Float = realProgress
}
