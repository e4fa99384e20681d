package com.dalbedex.uragases

import org.json.JSONObject

/**
 * Bundles the scoped rows; carteraById indexes cartera rows by string key.
 */
internal data class CarteraScopedRows(
    val cartera: List<JSONObject>,
    val ventas: List<JSONObject>,
    val abonos: List<JSONObject>,
    val pedidos: List<JSONObject>,
    val carteraById: Map<String, JSONObject>
)

/**
 * The snapshot's rows of the overview's bodega (every bodega when scopeBodega is 0; rows without
 * a bodega stay), with the abonos of those credits.
 */
internal fun carteraScopedRows(snapshot: CarteraLocalSnapshot, abonos: List<JSONObject>, scopeBodega: Int): CarteraScopedRows {
    fun enAlcance(row: JSONObject) = scopeBodega <= 0 || safeString(row, "id_bodega").toIntOrNull().let { it == null || it == scopeBodega }
    val cartera = snapshot.cartera.filter(::enAlcance)
    val carteraById = cartera.associateBy { safeString(it, "id_cartera") }
    return CarteraScopedRows(
        cartera = cartera,
        ventas = snapshot.ventas.filter(::enAlcance),
        abonos = abonos.filter { carteraById.containsKey(safeString(it, "id_cartera")) },
        pedidos = snapshot.pedidos.filter { enAlcance(it) && safeString(it, "estado").let { e -> e.isBlank() || e.equals("PENDIENTE", true) } },
        carteraById = carteraById
    )
}
