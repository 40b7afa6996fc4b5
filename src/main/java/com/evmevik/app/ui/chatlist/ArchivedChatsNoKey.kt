package com.evmevik.app.ui.chatlist

internal object ArchivedChatsNoKey : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") _i: Any?): Any? = null
}
