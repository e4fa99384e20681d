package com.dalbedex.uragases

import org.json.JSONObject

/**
 * The client's name: the local clientes row first, then the name a server page gave for that id.
 * Blank when neither knows the client.
 */
fun moduloCarteraDirectaClienteNombre(
    clientesById: Map<String, JSONObject?>,
    remoteClientNamesById: Map<String, String>,
    idCliente: String
): String = clientesById[idCliente]?.let { safeString(it, "nombre") }?.takeIf { it.isNotBlank() }
    ?: remoteClientNamesById[idCliente].orEmpty()
