package com.evmevik.app.ui.chat

/**
 * Provider for full (1.0f) progress indicator
 */
object FullProgressProvider : () -> Float {
    /**
     * Always reports complete, and as an object one shared instance serves every caller.
     */
    override fun invoke(): Float = 1f
}
