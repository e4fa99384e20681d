package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

import org.json.JSONObject

private fun showDeleteError(
    e: Exception,
    error: MutableState<String?>,
    selectedGroup: MutableState<JSONObject?>
) {
    // Falls back to the exception's class name when it has no message; the selection is cleared as
    // on success.
    error.value = e.message ?: e.javaClass.simpleName
    selectedGroup.value = null
}
