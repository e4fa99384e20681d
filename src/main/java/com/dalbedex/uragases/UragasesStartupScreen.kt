/*
 * A full-screen, centered spinner with the app name and a preparing message. It has no state or
 * callbacks, so whatever shows it decides when it goes away.
 */
package com.dalbedex.uragases

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Shown while the local tables are prepared. */
@Composable
fun UragasesStartupScreen() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Uses the shared corporateGreen and textColor colors.
        CircularProgressIndicator(color = corporateGreen)
        Text("URAGASES", color = corporateGreen)
        Text("Preparando datos locales…", color = textColor)
    }
}
