package com.evmevik.app

import androidx.startup.AppInitializer
import com.russhwolf.settings.SettingsInitializer

/**
 * The app as Robolectric starts it for tests (its "Test" + application class): first what the
 * manifest's androidx.startup provider does on a device before Application.onCreate, which
 * Robolectric does not install, then HalaApplication.onCreate itself.
 */
class TestHalaApplication : HalaApplication() {
    override fun onCreate() {
        AppInitializer.getInstance(this).initializeComponent(SettingsInitializer::class.java)
        super.onCreate()
    }
}
