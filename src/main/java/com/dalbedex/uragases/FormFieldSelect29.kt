package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

private class FormFieldSelect29(
    private val formState: MutableState<Map<String, String>>,
    private val field: String
) : (String) -> Unit {
    override fun invoke(selected: String) {
    // Copy then reassign, since only a new map assigned to the state registers the change.
    val form = formState.value.toMutableMap()
            form[field] = selected
    formState.value = form
    }
}
