/*
 * Clears loading and records a refresh error noting that the local cache is kept.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

internal fun applyPrestamosError(
        e: Exception,
        loadingPrestamos: MutableState<Boolean>,
        error: MutableState<String>
    ) {
        loadingPrestamos.value = false
        // Uses the exception class name when the message is null.
        error.value =
            "No se pudieron actualizar los préstamos; se conserva la caché local: " +
                (e.message ?: e.javaClass.simpleName)
    }
