/*
 * Acts as a callback that forwards each new date, with its fixed c and cuota records, to
 * moduloCarteraDirectaSetCuotaFechaEditable.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class CuotaFechaEditadaChange(
    private val c: JSONObject,
    private val cuota: JSONObject,
    private val cuotasFechasEditadasJson: MutableState<String>
) : (String) -> Unit {
    override fun invoke(nuevaFecha: String) {
        moduloCarteraDirectaSetCuotaFechaEditable(cuotasFechasEditadasJson, c, cuota, nuevaFecha)
    }
}
