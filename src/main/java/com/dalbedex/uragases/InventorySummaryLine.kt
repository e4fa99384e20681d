/*
 * Llenas and vacias counts for one bodega, presentacion and marca, each with its id.
 */
package com.dalbedex.uragases

data class InventorySummaryLine(
    val idBodega: String,
    val bodega: String,
    val idPresentacion: String,
    val presentacion: String,
    val idMarca: String,
    val marca: String,
    val llenas: Int,
    val vacias: Int
)
