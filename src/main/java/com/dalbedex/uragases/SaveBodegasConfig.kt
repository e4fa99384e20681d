package com.dalbedex.uragases

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Guarda en la configuración local el catálogo de bodegas recibido del servidor.
internal suspend fun saveBodegasConfig(
    context: Context,
    serverBodegas: List<JSONObject>
) {
    // Replaces the whole "bodegas" entry; an empty list stores "[]".
    LocalDb.saveConfig(
        context = context,
        key = "bodegas",
        data = JSONArray(serverBodegas).toString()
    )
}
