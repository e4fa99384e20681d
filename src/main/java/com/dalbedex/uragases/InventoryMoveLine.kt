/*
 * One editable line of an inventory movement, keyed by a random UUID uid.
 */
package com.dalbedex.uragases

import java.util.UUID

data class InventoryMoveLine(
    val uid: String = UUID.randomUUID().toString(),
    val idPresentacion: String = "",
    val idMarca: String = "",
    val cantidad: String = "",
    val estadoCilindro: String = ""
)
