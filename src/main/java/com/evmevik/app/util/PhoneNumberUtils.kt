/*
 * Converts raw phone numbers to E.164 strings with libphonenumber, returning null when a number
 * cannot be parsed.
 */
package com.evmevik.app.util

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

object PhoneNumberUtils {
    private val phoneUtil = PhoneNumberUtil.getInstance()

    fun toInternationalFormat(rawNumber: String, defaultRegion: String): String? {
        return try {
            // defaultRegion is used only when rawNumber has no leading plus sign and country code.
            val number = phoneUtil.parse(rawNumber, defaultRegion)
            phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
        } catch (e: NumberParseException) {
            null
        }
    }
}
