package com.evmevik.app.ui.chatlist

internal object ArchivedChatsNoContentType : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") _i: Any?): Any? = null
}
