/*
 * Sets the shared operation-in-progress flag back to false.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

internal fun resetOperationInProgress(
    operationInProgress: MutableState<Boolean>
) {
    operationInProgress.value = false
}
