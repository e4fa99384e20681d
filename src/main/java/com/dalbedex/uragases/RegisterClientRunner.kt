/*
 * Registers a new client from form fields held in Compose MutableState objects.
 * RegisterClientRunner.run first rejects warehouses in an exclusion set, then validates the
 * required fields and rejects an identification already stored locally for the same warehouse. It
 * then posts a JSON payload with normalized text fields to the server's register_client action.
 * Each failure is raised as an exception whose message is written to status on the main thread,
 * and success calls onRegistered with the identification. The registering flag is cleared on the
 * main thread in every outcome, so a caller that set it true before calling run sees it reset.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The runner keeps references to the form's state objects, so run reads the values current when it
 * executes, not when the runner was built.
 */
internal class RegisterClientRunner(
    private val context: Context,
    private val idBodega: MutableState<String>,
    private val identificacion: MutableState<String>,
    private val nombre: MutableState<String>,
    private val apodo: MutableState<String>,
    private val telefono: MutableState<String>,
    private val whatsapp: MutableState<String>,
    private val correo: MutableState<String>,
    private val municipio: MutableState<String>,
    private val vereda: MutableState<String>,
    private val direccion: MutableState<String>,
    private val clasificacion: MutableState<String>,
    private val onRegistered: (String) -> Unit,
    private val status: MutableState<String>,
    private val registering: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            // Administrative warehouses cannot receive client registrations
            val idBodegaNumber = idBodega.value.toIntOrNull()
            // A blank or non-numeric id such as "abc" gives null from toIntOrNull, skips this
            // check and is left to the required-field validation below.
            if (idBodegaNumber != null && idBodegaNumber in CLIENT_REGISTRATION_EXCLUDED_WAREHOUSE_IDS) {
                throw Exception("La bodega seleccionada es administrativa y no está disponible para registro de clientes.")
            }
            val requiredError = requiredClientValidationError(
                idBodega = idBodega.value,
                identificacion = identificacion.value,
                nombre = nombre.value,
                apodo = apodo.value,
                telefono = telefono.value,
                whatsapp = whatsapp.value,
                correo = correo.value,
                municipio = municipio.value,
                vereda = vereda.value,
                direccion = direccion.value,
                clasificacion = clasificacion.value,
                isEditing = false
            )
            // Any validation message aborts through the catch block and is shown as status.
            if (requiredError != null) throw Exception(requiredError)
            // The same identification may exist in other warehouses, but not twice in the same one
            val duplicadoRegistro = localRows(context, "clientes").firstOrNull { row ->
                safeString(row, "identificacion").trim() == identificacion.value.trim() &&
                    safeString(row, "id_bodega").trim() == idBodega.value.trim()
            }
            // Both sides are trimmed, so an entry of " 123 " matches a stored "123". Only the
            // local clientes rows are searched here.
            if (duplicadoRegistro != null) throw Exception("Ya existe un cliente con esa identificación en esta misma bodega. Puede registrarse en otra bodega, pero no repetirse en la misma.")
            val payload = JSONObject().apply {
                put("id_bodega", idBodega.value)
                put("identificacion", identificacion.value)
                put("nombre", normalizeTextForSave("nombre", nombre.value))
                put("apodo", normalizeTextForSave("apodo", apodo.value))
                put("telefono", telefono.value)
                put("whatsapp", whatsapp.value)
                put("correo", correo.value)
                put("municipio", normalizeTextForSave("municipio", municipio.value))
                // The same normalized municipality is written under four keys.
                put("municipio_cliente", normalizeTextForSave("municipio", municipio.value))
                put("cliente_municipio", normalizeTextForSave("municipio", municipio.value))
                put("ciudad", normalizeTextForSave("municipio", municipio.value))
                put("vereda", normalizeTextForSave("vereda", vereda.value))
                put("direccion", normalizeTextForSave("direccion", direccion.value))
                put("clasificacion", normalizeTextForSave("clasificacion", clasificacion.value))
            }
            val res = ServerApi.post("register_client", payload)
            // A reply fails only when status equals "error" in any letter case, so a reply with no
            // status counts as success. If the error field is absent, optString gives an empty
            // message.
            if (res.optString("status").equals("error", ignoreCase = true)) {
                throw Exception(res.optString("error"))
            }
            // The callback runs on the main dispatcher and only after the server reply has been
            // checked.
            withContext(Dispatchers.Main) {
                onRegistered(identificacion.value)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                // A null exception message becomes an empty status.
                status.value = e.message.orEmpty()
            }
        } finally {
            // This finally block runs after both the success and failure paths, including
            // exceptions thrown while updating state.
            withContext(Dispatchers.Main) { registering.value = false }
        }
    }
}
