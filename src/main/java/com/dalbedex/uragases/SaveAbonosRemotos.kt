/*
 * Upserts each remote row into the local abonos table one call at a time, matched on id_abono.
 */
package com.dalbedex.uragases

import android.content.Context

import org.json.JSONObject

fun saveAbonosRemotos(remotos: List<JSONObject>, currentContext: Context) {
    for (item in remotos) {
        LocalDb.upsertRow(currentContext, "abonos", item, listOf("id_abono"))
    }
}
