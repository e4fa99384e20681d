/*
 * Stores server-scoped loans, clears loading and sets a status from the loan count and the
 * response's truncation flag.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun applyRemotePrestamos(
        scoped: List<JSONObject>,
        res: JSONObject,
        prestamosPendientes: MutableState<List<JSONObject>>,
        loadingPrestamos: MutableState<Boolean>,
        status: MutableState<String>
    ) {
        prestamosPendientes.value = scoped
        loadingPrestamos.value = false
        // A missing "truncated" key counts as false; a true value appends a search hint to
        // non-empty results.
        val truncated = res.optBoolean("truncated", false)
        status.value =
            if (scoped.isEmpty()) "No hay préstamos pendientes para regresar."
            else "Préstamos pendientes actualizados: ${scoped.size} referencia(s)." +
                if (truncated) " Use la búsqueda para acotar resultados." else ""
    }
