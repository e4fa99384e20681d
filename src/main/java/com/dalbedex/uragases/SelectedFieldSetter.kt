/*
 * Writes a selected string into one named form field by replacing the map held in Compose state.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

class SelectedFieldSetter(private val formState: MutableState<Map<String, String>>, private val field: String) : (String) -> Unit {
    override fun invoke(it: String) {
        val map = formState.value.toMutableMap()
        map[field] = it
        formState.value = map
    }
}
