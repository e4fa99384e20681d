/*
 * A plain single-line text field with a yyyy-MM-dd placeholder. The text is not parsed or checked;
 * each edit goes to onValueChange as typed, and the caller holds the value.
 */
package com.dalbedex.uragases

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A date typed as yyyy-MM-dd. */
@Composable
fun UragasesDateField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = { Text("AAAA-MM-DD") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}
