/*
 * Records a payment against a credit. It builds a create_payment payload from the entered amount,
 * the method and an optional installment, then runs it through executeOrQueueAction with the
 * online flag. The returned message goes to registrarMovimientoCuota on the main thread. A failure
 * at any step goes to mostrarErrorMovimiento instead.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun registrarPagoCartera(
    context: Context,
    isOnline: Boolean,
    c: JSONObject,
    user: SessionUser,
    cuotaSeleccionadaId: MutableState<String>,
    monto: MutableState<String>,
    metodo: MutableState<String>,
    status: MutableState<String>,
    selected: MutableState<JSONObject?>,
    refresh: MutableState<Int>,
    error: MutableState<String>
) {
    try {
        val payload = JSONObject().apply {
            put("id_cartera", safeString(c, "id_cartera"))
            // id_cuota is left out entirely when no installment is selected, rather than sent as
            // an empty string.
            if (cuotaSeleccionadaId.value.isNotBlank()) {
                put("id_cuota", cuotaSeleccionadaId.value)
            }
            put("monto", parseMoneyValue(monto.value))
            put("metodo_pago", metodoPagoAbonoNormalizado(metodo.value))
            // The logged-in user is recorded both as the receiver of the payment and as the acting
            // user.
            put("id_usuario_recibe", user.id)
            put("current_user_id", user.id)
            put("current_id_rol", user.idRol)
            put("current_nombre_rol", user.nombreRol)
            put("current_id_bodega", effectiveUserBodegaId(context, user))
        }

        // Computed from the raw method text before the action runs, so registrarMovimientoCuota can
        // report a balance-in-favor adjustment differently from a normal payment.
        val esAjuste = isSaldoFavorMetodo(metodo.value)
        val message = executeOrQueueAction(context, "create_payment", payload, isOnline)
        // UI state is touched only on Dispatchers.Main, after the action has returned its message.
        withContext(Dispatchers.Main) {
            registrarMovimientoCuota(
                message = message,
                esAjuste = esAjuste,
                status = status,
                cuotaSeleccionadaId = cuotaSeleccionadaId,
                monto = monto,
                c = c,
                refresh = refresh,
                selected = selected,
                currentContext = context
            )
        }
    } catch (e: Exception) {
        // Error reporting also switches to Main, because error is Compose state.
        withContext(Dispatchers.Main) {
            mostrarErrorMovimiento(e, error)
        }
    }
}
