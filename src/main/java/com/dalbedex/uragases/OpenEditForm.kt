/*
 * A callback that puts the UI into edit mode for one row by setting the editing, form and showForm
 * states in that order.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class OpenEditForm(
    private val row: JSONObject,
    private val config: ModuleConfig,
    private val editing: MutableState<JSONObject?>,
    private val form: MutableState<Map<String, String>>,
    private val showForm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        editing.value = row
        val map = initialFormFor(config, row).toMutableMap()
        // For wp_users, user_pass always starts blank, whatever the row holds.
        if (config.table == "wp_users") map["user_pass"] = ""
        form.value = map
        showForm.value = true
    }
}
