/*
 * A generic pick list. The caller supplies the shown text and keeps the selection, while the
 * menu's open flag and search text live here. A tap anywhere on the field opens the menu; choosing
 * an option calls onSelect and closes it.
 */
package com.dalbedex.uragases

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * A read-only field that opens the list of options; picking one calls onSelect. With searchKey the
 * list starts with a search field and shows the options whose key holds the typed text.
 */
@Composable
fun <T> UragasesDropdown(label: String, selectedText: String, options: List<T>, optionLabel: (T) -> String, searchKey: ((T) -> String)? = null, onSelect: (T) -> Unit) {
    // Whether the menu is open.
    val expanded = remember { mutableStateOf(false) }
    // The search text is kept after the menu closes, so it reopens with the last search applied.
    val query = remember { mutableStateOf("") }
    Box(Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = selectedText,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            modifier = Modifier.fillMaxWidth()
        )
        // The Box drawn after the field covers it exactly, so a tap anywhere on the field opens
        // the menu.
        Box(Modifier.matchParentSize().clickable { expanded.value = true })
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            // The search box shows only when a searchKey was given.
            if (searchKey != null) OutlinedTextField(value = query.value, onValueChange = { query.value = it }, label = { Text("Buscar en $label") }, singleLine = true)
            // The typed text is trimmed and passed through dropdownSearchKey before the contains
            // test, to match searchKey's output. A blank query shows every option.
            options.filter { searchKey == null || searchKey(it).contains(query.value.trim().dropdownSearchKey()) }.forEach { option ->
                DropdownMenuItem(text = { Text(optionLabel(option)) }, onClick = { onSelect(option); expanded.value = false })
            }
        }
    }
}
