/*
 * Immutable value type grouping a user's ids, role, warehouse id, permission ids and
 * per-permission action lists; the last four fields default to zero or empty strings.
 */
package com.dalbedex.uragases

data class SessionUser(
    val id: Int,
    val username: String,
    val email: String,
    val idRol: Int,
    val nombreRol: String,
    val idBodega: Int,
    val permisosIds: List<String>,
    val permisosAcciones: Map<String, List<String>>,
    val idEmpleado: Int = 0,
    val idCliente: Int = 0,
    val clienteNombre: String = "",
    val clienteIdentificacion: String = ""
)
