/*
 * Merges a page into cartera_cuotas by id_cuota with the same 10000 limit saveCartera passes.
 */
package com.dalbedex.uragases

import android.content.Context

import org.json.JSONObject

fun saveCarteraCuotas(currentContext: Context, pageRows: List<JSONObject>) {
    LocalDb.mergeRowsCapped(currentContext, "cartera_cuotas", pageRows, "id_cuota", 10000)
}
