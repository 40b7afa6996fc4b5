/*
 * Key function that returns null for every item passed to it.
 */
package com.evmevik.app.ui.chat

object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
