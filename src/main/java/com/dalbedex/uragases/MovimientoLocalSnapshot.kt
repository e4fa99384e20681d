/*
 * Bundles a row list with bodega, presentacion, marca and cliente JSON object lists.
 */
package com.dalbedex.uragases

import org.json.JSONObject

data class MovimientoLocalSnapshot(
    val rows: List<JSONObject>,
    val bodegas: List<JSONObject>,
    val presentaciones: List<JSONObject>,
    val marcas: List<JSONObject>,
    val clientes: List<JSONObject>
)
