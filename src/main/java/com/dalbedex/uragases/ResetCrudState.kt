/*
 * Clears a CRUD list's state to an empty first page and sets a fixed Spanish error saying system
 * users need internet and are not loaded from local data.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun resetCrudState(rows: MutableState<List<JSONObject>>, count: MutableState<Int>, page: MutableState<Int>, pages: MutableState<Int>, loading: MutableState<Boolean>, error: MutableState<String?>, status: MutableState<String>) {
    // Page and pages are reset to 1, not 0.
    rows.value = emptyList(); count.value = 0; page.value = 1; pages.value = 1; loading.value = false; error.value = "Usuarios de sistema requiere internet. No se cargan usuarios desde datos locales."; status.value = ""
}
