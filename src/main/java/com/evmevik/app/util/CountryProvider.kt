/*
 * Builds a country list from the regions the phone-number library supports, and guesses the user's
 * region code. getAllCountries turns each region into a Country with a display name, the region
 * code and a "+code" dial prefix, then sorts by name. getCurrentNetworkRegionCode tries the
 * network country first and then defers to detectDefaultRegionCode, which tries the SIM country,
 * then the default locale, then "US".
 */
package com.evmevik.app.util

import android.content.Context
import android.telephony.TelephonyManager
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.evmevik.app.ui.auth.Country
import java.util.Locale

object CountryProvider {
    private val phoneUtil = PhoneNumberUtil.getInstance()

    fun getAllCountries(): List<Country> {
        return phoneUtil.supportedRegions
            .mapNotNull { regionCode ->
                val code = phoneUtil.getCountryCodeForRegion(regionCode)
                // A calling code of 0 means the library has no code for the region, so the region
                // is dropped.
                if (code == 0) return@mapNotNull null

                val label = if (regionCode == "PS") {
                    "Palestine"
                } else {
                    // The name uses the default display locale; for example, "DE" shows as
                    // "Germany" on an English device.
                    Locale.Builder().setRegion(regionCode).build().displayCountry
                }

                Country(
                    label,
                    regionCode,
                    "+$code"
                )
            }
            .sortedBy { it.name }
    }

    fun detectDefaultRegionCode(context: Context): String {
        try {
            val telephonyManager = context.getSystemService(TelephonyManager::class.java)
            val simIso = telephonyManager?.simCountryIso
            if (!simIso.isNullOrBlank()) {
                // Telephony ISO codes come back lowercase, such as "tr", so they are uppercased to
                // match the library's region codes.
                return simIso.uppercase()
            }
        } catch (_: Exception) {
            // Fall back to locale-based detection.
        }

        val localeIso = Locale.getDefault().country
        if (localeIso.isNotBlank()) {
            return localeIso.uppercase()
        }

        // Last resort when neither the SIM nor the locale gives a country.
        return "US"
    }

    fun getCurrentNetworkRegionCode(context: Context): String {
        try {
            val telephonyManager = context.getSystemService(TelephonyManager::class.java)
            val networkIso = telephonyManager?.networkCountryIso
            if (!networkIso.isNullOrBlank()) {
                return networkIso.uppercase()
            }
        } catch (_: Exception) {
            // Fall back to general detection below.
        }
        return detectDefaultRegionCode(context)
    }
}
