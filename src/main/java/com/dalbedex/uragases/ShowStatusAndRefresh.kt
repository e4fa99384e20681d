/*
 * Posts a status message and raises a refresh counter by one.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

internal class ShowStatusAndRefresh(
    private val message: String,
    private val status: MutableState<String>,
    private val refreshKey: MutableState<Int>
) {
    suspend operator fun invoke(): Int {
        status.value = message
        val previous = refreshKey.value
        refreshKey.value = previous + 1
        // Returns the value from before the bump: with refreshKey at 3 it becomes 4, and 3 is
        // returned.
        return previous
    }
}
