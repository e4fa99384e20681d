/*
 * Click handler that stores the given adjustment in ajusteEliminando so that observers of that
 * state can act on it.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class ModuloCarteraDirectaEliminarAjusteClick(
    private val ajuste: JSONObject,
    private val ajusteEliminando: MutableState<JSONObject?>,
) : () -> Unit {

    override fun invoke() {
        ajusteEliminando.value = ajuste
    }
}
