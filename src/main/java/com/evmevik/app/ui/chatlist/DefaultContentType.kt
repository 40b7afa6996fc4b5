/*
 * Content-type function that returns null for any item it is given.
 */
package com.evmevik.app.ui.chatlist

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
