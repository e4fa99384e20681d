/*
 * Click handler that starts editing an adjustment by marking it in ajusteEditando and filling the
 * edit field with its amount.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class ModuloCarteraDirectaEditarAjusteClick(
    private val ajuste: JSONObject,
    private val ajusteEditando: MutableState<JSONObject?>,
    private val ajusteMontoEdicion: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        ajusteEditando.value = ajuste
                                                            // toLong truncates any fractional part, so the edit
                                                            // field always starts as whole-number text.
                                                            ajusteMontoEdicion.value = parseMoneyValue(safeString(ajuste, "monto")).toLong().toString()
    }
}
