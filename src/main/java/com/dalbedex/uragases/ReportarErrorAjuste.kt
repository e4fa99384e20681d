/*
 * Writes the adjustment-edit failure text, including the exception message, into error.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

fun reportarErrorAjuste(e: Exception, error: MutableState<String>) {
    error.value = "No se pudo editar AJUSTES A FAVOR: ${e.message}"
}
