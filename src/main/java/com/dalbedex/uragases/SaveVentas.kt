/*
 * Merges a page of rows into the ventas table by id_venta, limit 5000.
 */
package com.dalbedex.uragases

import android.content.Context

import org.json.JSONObject

fun saveVentas(currentContext: Context, pageRows: List<JSONObject>) {
    LocalDb.mergeRowsCapped(currentContext, "ventas", pageRows, "id_venta", 5000)
}
