/*
 * Deletes one row: invoke builds a JSON payload from the module config, the row's key and the
 * session user's id, idRol and idBodega, then hands it to one of two helpers picked by table. On
 * the main dispatcher it then either posts the returned message and bumps the refresh key, or sets
 * a fixed error.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class DeleteRowTask(
    private val config: ModuleConfig,
    private val context: Context,
    private val isOnline: Boolean,
    private val row: JSONObject,
    private val user: SessionUser,
    private val status: MutableState<String>,
    private val refreshKey: MutableState<Int>,
    private val error: MutableState<String?>
) {
    suspend operator fun invoke() {
        try {
            val payload = JSONObject().apply {
                put("table", config.table)
                put("pk", config.primaryKey)
                // The id is read from the row under the same column name that is sent as pk.
                put("id", row.safeString(config.primaryKey))
                put("current_user_id", user.id)
                put("current_id_rol", user.idRol)
                put("current_id_bodega", user.idBodega)
            }

            val message = if (config.table == "wp_users") {
                deleteSystemUserDirectFromServer(context, payload, isOnline)
            } else {
                executeOrQueueAction(context, "delete", payload, isOnline)
            }

            // Compose state is written only on Dispatchers.Main, whatever dispatcher invoke was
            // called from.
            withContext(Dispatchers.Main) {
                ShowStatusAndRefresh(message, status, refreshKey).invoke()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                ShowDeleteError(error).invoke()
            }
        }
    }
}
