/*
 * Handles a successful installment date update: it sets a status message, clears both selections
 * and bumps the refresh counter.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun cuotaFechaActualizada(
    message: String,
    status: MutableState<String>,
    selected: MutableState<JSONObject?>,
    cuotaSeleccionadaId: MutableState<String>,
    refresh: MutableState<Int>
): Int {
    // A blank message falls back to the default text.
    status.value = message.ifBlank { "Fecha de cuota actualizada." }
    selected.value = null
    cuotaSeleccionadaId.value = ""
    // Bumps the refresh counter and yields its previous value
    return refresh.value.also { refresh.value = it + 1 }
}
