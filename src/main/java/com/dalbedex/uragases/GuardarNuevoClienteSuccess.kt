/*
 * Applies a saved client to the screen state. It replaces the client list, selects the saved
 * client, closes the new-client form, sets a status message and clears every form field for the
 * next entry.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun guardarNuevoClienteSuccess(
    listaActualizada: List<JSONObject>,
    clienteLocal: JSONObject,
    clientesAll: MutableState<List<JSONObject>>,
    selClienteId: MutableState<String>,
    selectedClientJson: MutableState<String>,
    docCliente: MutableState<String>,
    showNuevoCliente: MutableState<Boolean>,
    status: MutableState<String>,
    nuevoNombre: MutableState<String>,
    nuevoApodo: MutableState<String>,
    nuevoIdentificacion: MutableState<String>,
    nuevoTelefono: MutableState<String>,
    nuevoWhatsapp: MutableState<String>,
    nuevoCorreo: MutableState<String>,
    nuevoMunicipio: MutableState<String>,
    nuevoVereda: MutableState<String>,
    nuevoDireccion: MutableState<String>,
    nuevoLimiteCredito: MutableState<String>,
    nuevoPrecioEspecial: MutableState<String>
) {
    // Replaces the whole list with one sorted by nombre, so the new client appears in order among
    // the others.
    clientesAll.value = listaActualizada.sortedBy { it.safeString("nombre") }

    // The selection is stored three ways: the client id, the full client as JSON text, and its
    // identification for the document field.
    selClienteId.value = clienteLocal.safeString("id_cliente")
    selectedClientJson.value = clienteLocal.toString()
    docCliente.value = clienteLocal.safeString("identificacion")

    showNuevoCliente.value = false
    status.value = "Cliente asegurado."

    // Reset campos
    nuevoNombre.value = ""
    nuevoApodo.value = ""
    nuevoIdentificacion.value = ""
    nuevoTelefono.value = ""
    nuevoWhatsapp.value = ""
    nuevoCorreo.value = ""
    // Municipality resets to the first entry of municipiosUraba rather than to an empty string;
    // first() throws if that list is empty.
    nuevoMunicipio.value = municipiosUraba.first()
    nuevoVereda.value = ""
    nuevoDireccion.value = ""
    nuevoLimiteCredito.value = ""
    nuevoPrecioEspecial.value = ""
}
