/*
 * Upserts each row of a page into the local abonos table, matched on id_abono.
 */
package com.dalbedex.uragases

import android.content.Context

import org.json.JSONObject

fun saveAbonos(currentContext: Context, pageRows: List<JSONObject>) {
    for (item in pageRows) {
        LocalDb.upsertRow(currentContext, "abonos", item, listOf("id_abono"))
    }
}
