/*
 * Stores an error saying the client was not saved, with the exception message or class name.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

fun guardarNuevoClienteFailure(
    e: Exception,
    error: MutableState<String>
) {
    error.value = "No se guardó el cliente: ${e.message ?: e.javaClass.simpleName}"
}
