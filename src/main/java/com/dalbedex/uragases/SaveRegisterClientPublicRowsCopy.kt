package com.dalbedex.uragases

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * Persiste las bodegas publicas del registro en la config local (public_bodegas_registro).
 */
private fun saveRegisterClientPublicRowsCopy(context: Context, publicRows: List<JSONObject>) {
    // Writes the same "public_bodegas_registro" key, so either save function serves equally.
    LocalDb.saveConfig(context, "public_bodegas_registro", JSONArray(publicRows).toString())
}
