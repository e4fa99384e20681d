/*
 * Reads four tables from local storage through localRows and returns them in a fixed order:
 * clients, presentations, brands, then prices.
 */
package com.dalbedex.uragases

import android.content.Context
import org.json.JSONObject

fun catalogosLocales(currentContext: Context): List<List<JSONObject>> {
    val clientes = localRows(currentContext, "clientes")
    val presentaciones = localRows(currentContext, "presentaciones_cilindros")
    val marcas = localRows(currentContext, "marcas")
    val precios = localRows(currentContext, "precios_zona")
    return listOf(clientes, presentaciones, marcas, precios)
}
