/*
 * Validates a new amount for an existing balance-in-favor adjustment and sends it as an
 * update_credit_adjustment action. The ids come from the ajuste object and the amount from
 * ajusteMontoEdicion. The returned message is applied on the main thread through
 * actualizarCreditoTrasAjuste. Any exception, validation included, goes to reportarErrorAjuste
 * instead and leaves the edit state untouched.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun editarAjusteFavor(
    context: Context,
    isOnline: Boolean,
    ajuste: JSONObject,
    ajusteMontoEdicion: MutableState<String>,
    user: SessionUser,
    status: MutableState<String>,
    ajusteEditando: MutableState<JSONObject?>,
    selected: MutableState<JSONObject?>,
    refresh: MutableState<Int>,
    error: MutableState<String>
) {
    try {
        val nuevoMonto = parseMoneyValue(ajusteMontoEdicion.value)
        // A zero or negative amount stops here before any payload is built, so error reads "No se
        // pudo editar AJUSTES A FAVOR: Ingrese un valor mayor a cero."
        if (nuevoMonto <= 0) throw Exception("Ingrese un valor mayor a cero.")
        val payload = JSONObject().apply {
            put("id_abono", safeString(ajuste, "id_abono"))
            put("id_cartera", safeString(ajuste, "id_cartera"))
            put("monto", nuevoMonto)
            // The method and flag are fixed, so the edited record is always sent as a
            // balance-in-favor adjustment.
            put("metodo_pago", "AJUSTES A FAVOR")
            put("es_ajuste_favor", 1)
            put("current_user_id", user.id)
            put("current_id_rol", user.idRol)
            put("current_nombre_rol", user.nombreRol)
            put("current_id_bodega", effectiveUserBodegaId(context, user))
        }
        val message = executeOrQueueAction(context, "update_credit_adjustment", payload, isOnline)
        val idCartera = safeString(ajuste, "id_cartera")
        // Compose state is written only on Dispatchers.Main, because this suspend function may run
        // on another dispatcher.
        withContext(Dispatchers.Main) {
            actualizarCreditoTrasAjuste(
                message = message,
                status = status,
                ajusteEditando = ajusteEditando,
                ajusteMontoEdicion = ajusteMontoEdicion,
                idCartera = idCartera,
                context = context,
                selected = selected,
                refresh = refresh
            )
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { reportarErrorAjuste(e, error) }
    }
}
