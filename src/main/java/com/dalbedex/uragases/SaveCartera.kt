/*
 * Merges a page of cartera rows by id_cartera, then gathers each row's cuotas_preview array into
 * one list and merges it into cartera_cuotas by id_cuota.
 */
package com.dalbedex.uragases

import android.content.Context

import org.json.JSONObject

fun saveCartera(currentContext: Context, pageRows: List<JSONObject>) {
    LocalDb.mergeRowsCapped(currentContext, "cartera", pageRows, "id_cartera", 5000)
    // Rows without a cuotas_preview array add nothing.
    val cuotasPreview = pageRows.flatMap { item: JSONObject -> 
        item.optJSONArray("cuotas_preview")?.toObjectList() ?: emptyList<JSONObject>()
    }
    // No row had previews, so the second merge is skipped.
    if (cuotasPreview.isNotEmpty()) {
        LocalDb.mergeRowsCapped(currentContext, "cartera_cuotas", cuotasPreview, "id_cuota", 10000)
    }
}
