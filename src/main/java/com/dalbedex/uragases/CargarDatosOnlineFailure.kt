package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

fun cargarDatosOnlineFailure(
    e: Exception,
    loadingDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String>
) {
    loadingDelegate.value = false
    // A null or blank message falls back to the exception's class name, so the cause is never
    // empty.
    errorDelegate.value =
        "No se pudieron actualizar las listas desde el servidor: ${e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName}. Se muestran listas locales."
}
