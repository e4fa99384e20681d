/*
 * Applies a successful online refresh by copying four catalog lists into Compose state, then
 * stopping loading and setting a success status.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun cargarDatosOnlineSuccess(
    catalogos: List<List<JSONObject>>,
    clientesAll: MutableState<List<JSONObject>>,
    presentaciones: MutableState<List<JSONObject>>,
    marcas: MutableState<List<JSONObject>>,
    precios: MutableState<List<JSONObject>>,
    loading: MutableState<Boolean>,
    status: MutableState<String>
) {
    // Lists are read by position 0 to 3, so the input needs at least four lists in this order; a
    // shorter list throws.
    clientesAll.value = catalogos[0]
    presentaciones.value = catalogos[1]
    marcas.value = catalogos[2]
    precios.value = catalogos[3]
    loading.value = false
    status.value = "Listas actualizadas directamente desde la base de datos del servidor."
}
