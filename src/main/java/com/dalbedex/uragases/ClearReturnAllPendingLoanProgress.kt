package com.dalbedex.uragases

/**
 * Libera la bandera visual de procesamiento masivo en prestamos.
 */
internal fun clearReturnAllPendingLoanProgress(state: androidx.compose.runtime.MutableState<Boolean>) {
    // Writing false ends the bulk-processing indicator; repeating the call changes nothing.
    state.value = false
}
