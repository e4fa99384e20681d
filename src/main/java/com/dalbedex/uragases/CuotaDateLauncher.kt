/*
 * Launches a coroutine that reads the edited due date for one installment and builds an
 * update_cuota_fecha payload from the portfolio record c, the installment and the session user. It
 * hands the payload to executeOrQueueAction, then applies the returned message to the UI state
 * through cuotaFechaActualizada on the main thread.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

fun launchCuotaDateUpdate(
    scope: CoroutineScope,
    c: JSONObject,
    cuota: JSONObject,
    currentContext: Context,
    isOnline: Boolean,
    cuotasFechasEditadasJson: MutableState<String>,
    user: SessionUser,
    status: MutableState<String>,
    selected: MutableState<JSONObject?>,
    cuotaSeleccionadaId: MutableState<String>,
    refresh: MutableState<Int>,
    error: MutableState<String>
) {
    scope.launch {
        try {
            // Keeps at most the first ten characters, so a longer stored value loses its tail and
            // a shorter one passes unchanged.
            val nuevaFecha = moduloCarteraDirectaCuotaFechaEditable(cuotasFechasEditadasJson, c, cuota).take(10)
            // The blank check comes after truncation, and this message is appended to the text
            // written to error.
            if (nuevaFecha.isBlank()) throw Exception("Seleccione una fecha válida.")
            val payload = JSONObject().apply {
                put("id_cartera", c.safeString("id_cartera"))
                put("id_venta", c.safeString("id_venta"))
                put("numero_cuota", cuota.safeString("numero_cuota"))
                // When id_cuota is blank it is left out, so the installment is identified only by
                // id_cartera, id_venta and numero_cuota.
                if (cuota.safeString("id_cuota").isNotBlank()) put("id_cuota", cuota.safeString("id_cuota"))
                put("fecha_vencimiento", nuevaFecha)
                put("current_user_id", user.id)
                put("current_id_rol", user.idRol)
                put("current_nombre_rol", user.nombreRol)
                put("current_id_bodega", effectiveUserBodegaId(currentContext, user))
            }
            // Sent immediately when online, otherwise queued for later sync
            val resultMsg = executeOrQueueAction(currentContext, "update_cuota_fecha", payload, isOnline)
            // The result is written on Dispatchers.Main whatever dispatcher scope uses.
            withContext(Dispatchers.Main) { cuotaFechaActualizada(resultMsg, status, selected, cuotaSeleccionadaId, refresh) }
        } catch (e: Exception) {
            // Any failure shows up only in error, including a blank date.
            withContext(Dispatchers.Main) { error.value = "No se actualizó la fecha de la cuota: ${e.message}" }
        }
    }
}
