/*
 * A click handler object that makes a credit the selected one and resets its cuota paging.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Opens the credit's cuotas: selects it, goes back to the first page and asks for its cuotas
 * again.
 */
internal class ModuloCarteraDirectaCuotasClick(
    private val credito: JSONObject,
    private val selected: MutableState<JSONObject?>,
    private val selectedCuotasPage: MutableState<Int>,
    private val selectedCuotasLoaded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selected.value = credito
        // The page returns to 1 even when the same credit is clicked again.
        selectedCuotasPage.value = 1
        selectedCuotasLoaded.value = false
    }
}
