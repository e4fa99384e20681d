/*
 * Stores one fetched server page of movement groups in Compose state, marks the page as loaded,
 * ends loading and writes a status line.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun aplicarPaginaServidor(
    items: List<JSONObject>,
    res: JSONObject,
    resolvedPage: Int,
    serverGroups: MutableState<List<JSONObject>>,
    serverPageLoaded: MutableState<Boolean>,
    serverTotal: MutableState<Int>,
    serverPages: MutableState<Int>,
    page: MutableState<Int>,
    loading: MutableState<Boolean>,
    status: MutableState<String>
) {
    serverGroups.value = items
    serverPageLoaded.value = true
    // The total falls back from "total" to "count" to the number of items on this page.
    serverTotal.value = res.optInt("total", res.optInt("count", items.size))
    serverPages.value = res.optInt("pages", 1).coerceAtLeast(1)
    // The page is clamped to the page count. For example, resolvedPage 5 with pages 3 shows page
    // 3, and a pages value below 1 becomes 1 first.
    page.value = resolvedPage.coerceAtMost(serverPages.value)
    loading.value = false
    status.value = "Página ${page.value} de ${serverPages.value} cargada: solo ${items.size} movimiento(s) en memoria."
}
