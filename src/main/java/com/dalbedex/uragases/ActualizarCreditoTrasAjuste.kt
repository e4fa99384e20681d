/*
 * Completes a balance-in-favor adjustment edit by setting status, clearing the edit state,
 * re-selecting the credit from local rows and bumping refresh.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun actualizarCreditoTrasAjuste(
    message: String,
    status: MutableState<String>,
    ajusteEditando: MutableState<JSONObject?>,
    ajusteMontoEdicion: MutableState<String>,
    idCartera: String,
    context: Context,
    selected: MutableState<JSONObject?>,
    refresh: MutableState<Int>
) {
    // A blank message falls back to the default text.
    status.value = message.ifBlank { "AJUSTES A FAVOR actualizado." }
    ajusteEditando.value = null
    ajusteMontoEdicion.value = ""
    // Reload the credit from local storage so the selection shows the adjusted balance
    localRows(context, "cartera").firstOrNull { safeString(it, "id_cartera") == idCartera }?.let { selected.value = it }
    // If no stored row matched idCartera, selected keeps its old value, but the counter still
    // increases.
    refresh.value++
}
