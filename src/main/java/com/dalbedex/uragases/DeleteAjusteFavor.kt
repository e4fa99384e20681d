/*
 * Deletes one credit-favor adjustment payment and refreshes the screen state that shows it. It
 * builds a payload from the adjustment and the session user, then passes it with the online flag
 * to executeOrQueueAction. On the main thread it reports the result and clears the deletion
 * marker. It then reselects the matching cartera row from local storage and bumps the refresh
 * counter; any failure goes to error instead.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Elimina el abono de AJUSTES A FAVOR y actualiza el crédito seleccionado con la cartera local.
internal suspend fun deleteAjusteFavor(
    ajuste: JSONObject,
    currentContext: Context,
    isOnline: Boolean,
    user: SessionUser,
    status: MutableState<String>,
    ajusteEliminando: MutableState<JSONObject?>,
    selected: MutableState<JSONObject?>,
    refresh: MutableState<Int>,
    error: MutableState<String>
) {
    try {
        // The id is kept so that the same credit can be found again in the local cartera rows
        // after the delete.
        val idCartera = safeString(ajuste, "id_cartera")
        val payload = JSONObject()
            .put("id_abono", safeString(ajuste, "id_abono"))
            .put("id_cartera", idCartera)
            .put("current_user_id", user.id)
            .put("current_id_rol", user.idRol)
            .put("current_nombre_rol", user.nombreRol)
            .put("current_id_bodega", effectiveUserBodegaId(currentContext, user))
        val message = executeOrQueueAction(currentContext, "delete_credit_adjustment", payload, isOnline)
        withContext(Dispatchers.Main) {
            // A blank message from the action falls back to the fixed confirmation text.
            status.value = message.ifBlank { "AJUSTES A FAVOR eliminado." }
            ajusteEliminando.value = null
            // If no local row has this id_cartera, selected keeps its previous value.
            localRows(currentContext, "cartera").firstOrNull { safeString(it, "id_cartera") == idCartera }?.let { selected.value = it }
            refresh.value++
        }
    } catch (e: Exception) {
        // Any exception from the steps above, including the main-thread block, ends up here as
        // error text.
        withContext(Dispatchers.Main) {
            error.value = "No se pudo eliminar AJUSTES A FAVOR: ${e.message}"
        }
    }
}
