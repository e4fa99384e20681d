/*
 * Holds ten lists of JSON rows in one value, one list per record kind, each named by its field.
 */
package com.dalbedex.uragases

import org.json.JSONObject

/**
 * Being a data class, two snapshots are equal when all ten lists match, and copy() can replace
 * single lists.
 */
data class CarteraLocalSnapshot(
    val cartera: List<JSONObject>,
    val clientes: List<JSONObject>,
    val abonos: List<JSONObject>,
    val ventas: List<JSONObject>,
    val cuotas: List<JSONObject>,
    val pedidos: List<JSONObject>,
    val presentaciones: List<JSONObject>,
    val marcas: List<JSONObject>,
    val precios: List<JSONObject>,
    val bodegas: List<JSONObject>
)
