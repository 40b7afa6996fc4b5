/*
 * Round-trips SendItemState through its name; unknown names make toState throw.
 */
package com.evmevik.app.data.local

class SendItemStateConverter {
    fun fromState(value: SendItemState): String = value.name

    fun toState(value: String): SendItemState = SendItemState.valueOf(value)
}
