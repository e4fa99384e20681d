package com.dalbedex.uragases

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * Persiste las bodegas publicas del registro en la config local (public_bodegas_registro).
 */
internal fun saveRegisterClientPublicRows(context: Context, publicRows: List<JSONObject>) {
    // The whole list becomes one JSON array string; an empty list saves "[]".
    LocalDb.saveConfig(context, "public_bodegas_registro", JSONArray(publicRows).toString())
}
