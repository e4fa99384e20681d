/*
 * Wraps content in a Material 3 light theme whose primary, secondary and on-background and
 * on-surface text colors come from the app's shared color constants.
 */
package com.dalbedex.uragases.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import com.dalbedex.uragases.corporateGreen
import com.dalbedex.uragases.primaryOrange
import com.dalbedex.uragases.textColor

@Composable
fun URAGASESTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = corporateGreen,
            secondary = primaryOrange,
            onBackground = textColor,
            onSurface = textColor
        ),
        content = content
    )
}
