/*
 * Writes typed text into one named form field by replacing the whole map held in Compose state.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

class FormTextFieldSetter(private val formState: MutableState<Map<String, String>>, private val field: String) : (String) -> Unit {
    override fun invoke(value: String) {
        val map = formState.value.toMutableMap()
        map[field] = value
        formState.value = map
    }
}
