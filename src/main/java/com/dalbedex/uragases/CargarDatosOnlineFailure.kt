/*
 * Ends a failed online refresh by stopping the loading flag and storing an error message.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

fun cargarDatosOnlineFailure(
    e: Exception,
    loading: MutableState<Boolean>,
    error: MutableState<String>
) {
    loading.value = false
    // A null or blank exception message falls back to the exception's class name.
    error.value =
        "No se pudieron actualizar las listas desde el servidor: ${e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName}. Se muestran listas locales."
}
