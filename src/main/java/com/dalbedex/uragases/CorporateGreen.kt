/*
 * Shared ARGB colours for titles, highlighted amounts and body text.
 */
package com.dalbedex.uragases

import androidx.compose.ui.graphics.Color

val corporateGreen = Color(0xFF1B7A3E)
val primaryOrange = Color(0xFFE8711A)
val textColor = Color(0xFF222222)
