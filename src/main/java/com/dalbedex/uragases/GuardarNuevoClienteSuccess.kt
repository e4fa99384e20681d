package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun guardarNuevoClienteSuccess(
    listaActualizada: List<JSONObject>,
    clienteLocal: JSONObject,
    clientesAllDelegate: MutableState<List<JSONObject>>,
    selClienteIdDelegate: MutableState<String>,
    selectedClientJsonDelegate: MutableState<String>,
    docClienteDelegate: MutableState<String>,
    showNuevoClienteDelegate: MutableState<Boolean>,
    statusDelegate: MutableState<String>,
    nuevoNombreDelegate: MutableState<String>,
    nuevoApodoDelegate: MutableState<String>,
    nuevoIdentificacionDelegate: MutableState<String>,
    nuevoTelefonoDelegate: MutableState<String>,
    nuevoWhatsappDelegate: MutableState<String>,
    nuevoCorreoDelegate: MutableState<String>,
    nuevoMunicipioDelegate: MutableState<String>,
    nuevoVeredaDelegate: MutableState<String>,
    nuevoDireccionDelegate: MutableState<String>,
    nuevoLimiteCreditoDelegate: MutableState<String>,
    nuevoPrecioEspecialDelegate: MutableState<String>
) {
    // Sorting by nombre puts the new client in name order instead of at the end.
    clientesAllDelegate.value = listaActualizada.sortedBy { it.safeString("nombre") }

    selClienteIdDelegate.value = clienteLocal.safeString("id_cliente")
    // The selection is kept both as id_cliente and as the client's full JSON text.
    selectedClientJsonDelegate.value = clienteLocal.toString()
    docClienteDelegate.value = clienteLocal.safeString("identificacion")

    showNuevoClienteDelegate.value = false
    statusDelegate.value = "Cliente asegurado."

    // Reset campos
    nuevoNombreDelegate.value = ""
    nuevoApodoDelegate.value = ""
    nuevoIdentificacionDelegate.value = ""
    nuevoTelefonoDelegate.value = ""
    nuevoWhatsappDelegate.value = ""
    nuevoCorreoDelegate.value = ""
    // Municipio resets to the first entry of municipiosUraba, not to empty. first() throws if that
    // list is empty.
    nuevoMunicipioDelegate.value = municipiosUraba.first()
    nuevoVeredaDelegate.value = ""
    nuevoDireccionDelegate.value = ""
    nuevoLimiteCreditoDelegate.value = ""
    nuevoPrecioEspecialDelegate.value = ""
}
