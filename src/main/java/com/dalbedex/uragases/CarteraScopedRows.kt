package com.dalbedex.uragases

import org.json.JSONObject

/**
 * Bundles the scoped rows; carteraById indexes cartera rows by string key.
 */
private data class CarteraScopedRows(
    val cartera: List<JSONObject>,
    val ventas: List<JSONObject>,
    val abonos: List<JSONObject>,
    val pedidos: List<JSONObject>,
    val carteraById: Map<String, JSONObject>
)
