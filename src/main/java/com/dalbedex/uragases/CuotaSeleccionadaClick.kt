/*
 * Acts as a click callback that stores its fixed cuota id as the selected id in shared state.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState

internal class CuotaSeleccionadaClick(
    private val cuotaId: String,
    private val cuotaSeleccionadaId: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        cuotaSeleccionadaId.value = cuotaId
    }
}
