/*
 * Copies a locally stored movements snapshot (rows plus the warehouse, presentation, brand and
 * client lists) into Compose state, replacing whatever those states held.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun cargarSnapshotLocalMovimientos(
    snapshot: MovimientoLocalSnapshot,
    user: SessionUser?,
    userBodegaMovimiento: Int,
    rows: MutableState<List<JSONObject>>,
    bodegas: MutableState<List<JSONObject>>,
    presentaciones: MutableState<List<JSONObject>>,
    marcas: MutableState<List<JSONObject>>,
    clientes: MutableState<List<JSONObject>>,
    origenId: MutableState<String>
) {
    rows.value = snapshot.rows
    bodegas.value = snapshot.bodegas
    presentaciones.value = snapshot.presentaciones
    marcas.value = snapshot.marcas
    clientes.value = snapshot.clientes
    // Users limited to their own warehouse get it preselected as origin
    if (!user.canSeeWholeCompany() && userBodegaMovimiento > 0) {
        // The origin is stored as text, so warehouse 4 becomes "4". With a zero or negative id,
        // the origin keeps its previous value.
        origenId.value = userBodegaMovimiento.toString()
    }
}
