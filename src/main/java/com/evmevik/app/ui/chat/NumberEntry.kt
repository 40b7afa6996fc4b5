/*
 * Pairs a label with a number; both mutable fields default to null.
 */
package com.evmevik.app.ui.chat

internal data class NumberEntry(
    val label: String,
    val number: String,
    var isOnHala: Boolean? = null,
    var onHalaUserId: String? = null,
)
