package com.evmevik.app.ui.chatlist

/** Returns null (no content type) for each item. */
private object NullContentType : (Any?) -> Any? {
    /**
     * The item is ignored, so all items share one null type.
     */
    override fun invoke(item: Any?): Any? = null
}
