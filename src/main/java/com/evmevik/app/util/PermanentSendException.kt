/*
 * Plain Exception subclass that carries a message and an optional cause, and adds nothing else.
 */
package com.evmevik.app.util

class PermanentSendException(message: String, cause: Throwable? = null) : Exception(message, cause)
