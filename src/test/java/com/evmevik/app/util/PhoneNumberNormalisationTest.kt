/*
 * Sets the network country on Robolectric's TelephonyManager shadow in lower case and checks that
 * CountryProvider reports it upper case. It then checks that
 * PhoneNumberUtils.toInternationalFormat applies that region to a national number, keeps the
 * country of a number written with its own +, and gives null for text that is no number. A plain
 * Application is configured, so HalaApplication's startup never runs.
 */
package com.evmevik.app.util

import android.app.Application
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Sign-in turns the number the user typed (or the caller number read during verification) into
// E.164, with the region the phone's network reports.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhoneNumberNormalisationTest {

    @Test
    fun localNumberTakesTheNetworkRegion() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val telephony = context.getSystemService(TelephonyManager::class.java)
        shadowOf(telephony).setNetworkCountryIso("sa")

        val region = CountryProvider.getCurrentNetworkRegionCode(context)

        assertEquals("SA", region)
        // The national trunk 0 is dropped and +966 is put in front: 0501234567 becomes
        // +966501234567.
        assertEquals("+966501234567", PhoneNumberUtils.toInternationalFormat("0501234567", region))
        assertEquals("+14155550123", PhoneNumberUtils.toInternationalFormat("+1 415 555 0123", region))
        assertNull(PhoneNumberUtils.toInternationalFormat("not a number", region))
    }
}
