package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun cargarDatosOnlineSuccess(
    catalogos: List<List<JSONObject>>,
    clientesAllDelegate: MutableState<List<JSONObject>>,
    presentacionesDelegate: MutableState<List<JSONObject>>,
    marcasDelegate: MutableState<List<JSONObject>>,
    preciosDelegate: MutableState<List<JSONObject>>,
    loadingDelegate: MutableState<Boolean>,
    statusDelegate: MutableState<String>
) {
    // Indexes are positional: clientes, presentaciones, marcas, precios, the same order
    // catalogosLocales returns. A list with fewer than four entries throws here.
    val clientes = catalogos[0]
    val presentaciones = catalogos[1]
    val marcas = catalogos[2]
    val precios = catalogos[3]
    clientesAllDelegate.value = clientes
    presentacionesDelegate.value = presentaciones
    marcasDelegate.value = marcas
    preciosDelegate.value = precios
    loadingDelegate.value = false
    statusDelegate.value = "Listas actualizadas directamente desde la base de datos del servidor."
}
