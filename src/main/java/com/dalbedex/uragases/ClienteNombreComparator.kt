/*
 * Orders client ids by the name that moduloCarteraDirectaClienteNombre derives from both maps for
 * each id, not by the id text.
 */
package com.dalbedex.uragases

import java.util.LinkedHashMap

import org.json.JSONObject

internal class ClienteNombreComparator(
    private val clientesById: Map<String, JSONObject?>,
    private val remoteClientNamesById: LinkedHashMap<String, String>
) : Comparator<String> {
    /**
     * Both names are looked up again on every comparison, so a sort repeats the lookups many
     * times.
     */
    override fun compare(a: String, b: String): Int {
        return compareValues(
            moduloCarteraDirectaClienteNombre(clientesById, remoteClientNamesById, a),
            moduloCarteraDirectaClienteNombre(clientesById, remoteClientNamesById, b)
        )
    }
}
