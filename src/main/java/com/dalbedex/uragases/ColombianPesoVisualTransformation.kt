/*
 * Shows a digits-only amount as Colombian pesos: it drops non-digits, puts dots between groups of
 * three digits and adds "$ ", so "1234567" shows as "$ 1.234.567". The offset mapping moves the
 * cursor between the typed digits and this display by counting digits.
 */
package com.dalbedex.uragases

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class ColombianPesoVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val rawDigits = text.text.filter { it.isDigit() }
        // With no digits the display is empty and offsets map one to one.
        if (rawDigits.isBlank()) return TransformedText(AnnotatedString(""), OffsetMapping.Identity)
        // Groups digits in threes from the right, separated by dots
        val grouped = rawDigits.reversed().chunked(3).joinToString(".").reversed()
        val transformed = "$ " + grouped
        // Display index of each digit; for "1234" ("$ 1.234") these are 2, 4, 5 and 6.
        val digitPositions = transformed.indices.filter { index -> transformed[index].isDigit() }
        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                val safeOffset = offset.coerceIn(0, rawDigits.length)
                // 2 is the length of the "$ " prefix
                if (safeOffset <= 0) return 2.coerceAtMost(transformed.length)
                if (safeOffset >= rawDigits.length) return transformed.length
                // A cursor before digit i goes to that digit's index, so offset 1 in "1234" maps
                // to 4, just after the dot.
                return digitPositions.getOrElse(safeOffset) { transformed.length }
            }

            override fun transformedToOriginal(offset: Int): Int {
                val safeOffset = offset.coerceIn(0, transformed.length)
                if (safeOffset <= 2) return 0
                // Counting digits to the left of the cursor skips the prefix and the dots.
                val digitsBeforeCursor = transformed.take(safeOffset).count { it.isDigit() }
                return digitsBeforeCursor.coerceIn(0, rawDigits.length)
            }
        }
        return TransformedText(AnnotatedString(transformed), offsetMapping)
    }
}
