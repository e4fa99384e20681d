/*
 * Checks a client's data before it is saved and returns the first problem as a user-facing
 * message. Missing required fields are checked first, in a fixed order, and only then the phone
 * and correo formats. The JSON version reads each field through safeString, which trims it. It
 * also holds the warehouse ids where clients may not be registered.
 */
package com.dalbedex.uragases

import org.json.JSONObject

/** Administrative warehouses: no client can be registered in them. */
val CLIENT_REGISTRATION_EXCLUDED_WAREHOUSE_IDS: Set<Int> = setOf(413787540)

/**
 * The whole trimmed value must be 7 to 10 digits: "3001234567" passes, while "300-1234" and
 * "30012" fail.
 */
private val phoneRegex = Regex("\\d{7,10}")

/**
 * The message for the first missing or invalid client field, or null when the client can be saved.
 * Bodega, identificación and nombre are always required; a new registration (isEditing false) also
 * needs teléfono, municipio and dirección. Phones are 7 to 10 digits and the correo needs an @.
 */
fun requiredClientValidationError(
    idBodega: String, identificacion: String, nombre: String, apodo: String, telefono: String, whatsapp: String,
    correo: String, municipio: String, vereda: String, direccion: String, clasificacion: String, isEditing: Boolean
): String? {
    // The order of this list decides which message appears first: bodega, then identificación,
    // then nombre, then the new-registration fields.
    val required = listOf(
        idBodega to "Seleccione la bodega del cliente.",
        identificacion to "La identificación es obligatoria.",
        nombre to "El nombre es obligatorio."
    ) + if (isEditing) emptyList() else listOf(
        telefono to "El teléfono es obligatorio.",
        municipio to "Seleccione el municipio.",
        direccion to "La dirección es obligatoria."
    )
    // Blank text counts as missing, and only the first missing field is reported.
    required.firstOrNull { it.first.isBlank() }?.let { return it.second }
    // Optional phones are checked only when given; the value is trimmed before matching.
    if (telefono.isNotBlank() && !phoneRegex.matches(telefono.trim())) return "El teléfono debe tener solo números (7 a 10 dígitos)."
    if (whatsapp.isNotBlank() && !phoneRegex.matches(whatsapp.trim())) return "El WhatsApp debe tener solo números (7 a 10 dígitos)."
    if (correo.isNotBlank() && !correo.trim().matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) return "El correo no es válido."
    return null
}

/** The same rules over a client's save data; an administrator, as on an edit, only needs the identifying fields. */
fun requiredClientValidationErrorFromData(datos: JSONObject, isAdmin: Boolean): String? = requiredClientValidationError(
    idBodega = safeString(datos, "id_bodega"), identificacion = safeString(datos, "identificacion"), nombre = safeString(datos, "nombre"),
    apodo = safeString(datos, "apodo"), telefono = safeString(datos, "telefono"), whatsapp = safeString(datos, "whatsapp"),
    correo = safeString(datos, "correo"), municipio = safeString(datos, "municipio"), vereda = safeString(datos, "vereda"),
    direccion = safeString(datos, "direccion"), clasificacion = safeString(datos, "clasificacion"), isEditing = isAdmin
)
