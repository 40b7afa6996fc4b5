package com.evmevik.app

import androidx.core.util.Consumer

/** Adapts a Kotlin function to [Consumer]. */
internal class ConsumerFunctionWrapper<T>(
    private val function: (T?) -> Unit
) : Consumer<T> {
    /**
     * Null values are passed through, since the function accepts T?.
     */
    override fun accept(value: T) = function(value)
}
