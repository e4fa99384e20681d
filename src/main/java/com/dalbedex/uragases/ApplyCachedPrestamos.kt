/*
 * Publishes cached loan rows into the pending-loan state; loading and status are left untouched.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun applyCachedPrestamos(
        prestamosPendientes: MutableState<List<JSONObject>>,
        cached: List<JSONObject>
    ) {
        prestamosPendientes.value = cached
    }
