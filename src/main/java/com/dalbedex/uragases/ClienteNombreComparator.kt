package com.dalbedex.uragases

import java.util.Comparator
import java.util.LinkedHashMap

import org.json.JSONObject

internal class ClienteNombreComparator<T>(
    private val clientesById: Map<String, JSONObject?>,
    private val remoteClientNamesById: LinkedHashMap<String, String>
) : Comparator<T> {
    /**
     * Items are client ids cast to String. They are ordered by resolved client name, not by id.
     */
    override fun compare(a: T, b: T): Int {
        return compareValues(
            moduloCarteraDirectaClienteNombre(clientesById, remoteClientNamesById, a as String),
            moduloCarteraDirectaClienteNombre(clientesById, remoteClientNamesById, b as String)
        )
    }
}
