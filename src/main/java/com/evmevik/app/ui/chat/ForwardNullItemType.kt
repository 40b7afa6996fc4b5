/*
 * Singleton function value that maps any argument, including null, to null.
 */
package com.evmevik.app.ui.chat

// Default content type for forward target items: none.
internal object ForwardNullItemType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
