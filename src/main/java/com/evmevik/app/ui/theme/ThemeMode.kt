/*
 * The three appearance choices: forced light, forced dark, or follow the device.
 */
package com.evmevik.app.ui.theme

enum class ThemeMode {
    LIGHT, DARK, SYSTEM
}
