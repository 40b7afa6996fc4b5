package com.evmevik.app.ui.chatlist

// Lambda that ignores its argument and always yields null
internal object ChatListItemNullProvider : (Any?) -> Nothing? {
    /**
     * A return type of Nothing? allows null as the only result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
