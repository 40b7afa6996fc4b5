package com.evmevik.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.evmevik.app.R

// ─── Arabic Font Family (Aref Ruqaa) ───

val HalaArabicFontFamily = FontFamily(
    Font(R.font.aref_ruqaa_bold, FontWeight.Bold)
)

// ─── English Font Family (Tinos) ───

val HalaEnglishFontFamily = FontFamily(
    Font(R.font.tinos_bold, FontWeight.Bold)
)

// ─── Typography ───

val Typography = Typography(
    bodyLarge = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        letterSpacing = 0.5.sp,
        lineHeight = 24.sp,
    ),
)
