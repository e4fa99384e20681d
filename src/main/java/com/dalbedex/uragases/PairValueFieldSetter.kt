/*
 * A callback that writes a chosen pair's stored value into one field of a shared form map.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

internal class PairValueFieldSetter(
    private val formState: MutableState<Map<String, String>>,
    private val field: String
) : (Pair<String, String>) -> Unit {
    override fun invoke(e: Pair<String, String>) {
    // A copy is edited and then assigned back, so the state receives a new map rather than a
    // changed one.
    val form = formState.value.toMutableMap()
        // Only the pair's second element is stored; the first is never written.
        form[field] = e.second
    formState.value = form
    }
}
