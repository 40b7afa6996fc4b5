/*
 * Holds a country's display name, region code and dial code together.
 */
package com.evmevik.app.ui.auth

data class Country(
    val name: String,
    val regionCode: String,
    val dialCode: String
)
