/*
 * Clears loading and sets an offline status message counting the cached pending loan references.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun applyCachedPrestamosStatus(
        cached: List<JSONObject>,
        loadingPrestamos: MutableState<Boolean>,
        status: MutableState<String>
    ) {
        loadingPrestamos.value = false
        // An empty cache gets its own message instead of a zero count.
        status.value =
            if (cached.isEmpty()) "Sin conexión: no hay préstamos pendientes en la caché local."
            else "Sin conexión: mostrando ${cached.size} referencia(s) pendiente(s) guardadas en el dispositivo."
    }
