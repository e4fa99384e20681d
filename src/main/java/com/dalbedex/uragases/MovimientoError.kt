/*
 * Shows an exception in error state: its message, else its class's simple name.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

internal suspend fun movimientoError(
    e: Exception,
    error: MutableState<String>,
) {
    error.value = e.message ?: e::class.java.simpleName
}
