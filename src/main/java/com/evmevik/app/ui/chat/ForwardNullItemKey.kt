package com.evmevik.app.ui.chat

// Default content type for forward target items: none.
internal final object ForwardNullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
