/*
 * Resets the cuota form after a payment or adjustment, updates the selected credit, and bumps the
 * refresh counter.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Devuelve el valor del contador de refresco antes de incrementarlo.
internal suspend fun registrarMovimientoCuota(
    message: String,
    esAjuste: Boolean,
    currentContext: Context,
    status: MutableState<String>,
    cuotaSeleccionadaId: MutableState<String>,
    monto: MutableState<String>,
    c: JSONObject,
    selected: MutableState<JSONObject?>,
    refresh: MutableState<Int>
): Int {
    // A blank message falls back to a default chosen by esAjuste.
    status.value = message.ifBlank { if (esAjuste) "AJUSTES A FAVOR aplicado." else "Pago registrado" }
    cuotaSeleccionadaId.value = ""
    monto.value = ""
    if (esAjuste) {
        // Adjustments reload the credit from the local cartera rows matched by id_cartera. If no
        // row matches, the previous selection stays.
        val creditoActualizado = localRows(currentContext, "cartera").firstOrNull {
            safeString(it, "id_cartera") == safeString(c, "id_cartera")
        }
        if (creditoActualizado != null) selected.value = creditoActualizado
    } else {
        selected.value = null
    }
    val previous = refresh.value
    refresh.value = previous + 1
    return previous
}
