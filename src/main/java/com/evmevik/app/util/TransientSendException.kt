package com.evmevik.app.util

/**
 * Exception marking a send failure as transient.
 */
class TransientSendException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
