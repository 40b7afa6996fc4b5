package com.evmevik.app.ui.chatlist

/** Returns null for each item. */
private object NullKey : (Any?) -> Any? {
    /**
     * The item is ignored, so every item gets the same null key.
     */
    override fun invoke(item: Any?): Any? = null
}
