/*
 * Shows one day's dashboard figures and the inventory summary for a bodega. A LaunchedEffect fills
 * the state in two passes: local data read on the IO dispatcher is shown at once, then, when
 * online, the server's figures replace it and are saved. The composable only reads that state.
 * Changing the bodega, the day or connectivity reruns the effect and cancels the run in progress.
 */
package com.dalbedex.uragases

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The server's figures for the day (dashboard_stats), for one bodega or all (0). */
suspend fun loadDashboardServerStats(user: SessionUser, bodega: Int, day: String): JSONObject =
    ServerApi.get("dashboard_stats", userScopedParams(user, mapOf("id_bodega" to bodega.toString(), "fecha" to day)))

/**
 * The day's figures of the user's bodega (an admin picks one, or all): the last snapshot of the
 * day or the local figures first, then the server's merged over the local ones when online, which
 * are kept as the new snapshot.
 */
@Composable
fun DashboardScreen(user: SessionUser, isOnline: Boolean) {
    val ctx = LocalContext.current
    val dayKey = remember { mutableStateOf(todayDateOnly()) }
    // 0 means all bodegas; only admins start there, and other users start on their own bodega with
    // no dropdown to change it.
    val bodega = remember { mutableStateOf(if (isAdminUser(user)) 0 else effectiveUserBodegaId(ctx, user)) }
    val bodegasCatalog = remember { mutableStateOf(emptyList<JSONObject>()) }
    // Starts empty, so every figure reads zero until the effect's first pass.
    val stats = remember { mutableStateOf(JSONObject()) }
    val inventario = remember { mutableStateOf(emptyList<InventorySummaryLine>()) }
    val status = remember { mutableStateOf("") }

    LaunchedEffect(bodega.value, dayKey.value, isOnline) {
        // Catalog, local figures and saved summary come from one IO call; the summary may be null.
        val (catalog, fallback, savedSummary) = withContext(Dispatchers.IO) { loadDashboardLocalBundle(ctx, user, bodega.value, dayKey) }
        bodegasCatalog.value = catalog
        inventario.value = withContext(Dispatchers.IO) { inventorySummaryLines(ctx, user, bodega.value) }
        // A summary saved on another day is ignored.
        val saved = savedSummary?.takeIf { it.day == dayKey.value }
        // The fallback is copied through its JSON text so it stays untouched for the server merge
        // below; saved keys override local ones.
        stats.value = JSONObject(fallback.toString()).apply { saved?.data?.let { d -> d.keys().forEach { put(it, d.get(it)) } } }
        status.value = if (saved != null) "Resumen guardado: ${saved.savedAt}" else "Datos locales"
        // Offline, the local or saved figures stay shown.
        if (!isOnline) return@LaunchedEffect
        try {
            val server = loadDashboardServerStats(user, bodega.value, dayKey.value)
            // The server's keys override the local figures, and the saved summary is left out;
            // keys the server omits keep their local values.
            val merged = JSONObject(fallback.toString()).apply { server.keys().forEach { put(it, server.get(it)) } }
            withContext(Dispatchers.IO) { saveDashboardCarteraSeed(ctx, user, bodega.value, merged, dayKey) }
            stats.value = merged
            status.value = "Datos del servidor"
        } catch (e: Exception) {
            // Cancellation is rethrown so a restarted or abandoned effect stops instead of writing
            // an error status.
            if (e is CancellationException) throw e
            // Appends to the local status and keeps the local or saved figures on screen.
            status.value = status.value + " (sin respuesta del servidor: ${e.message ?: e.javaClass.simpleName})"
        }
    }

    val s = stats.value
    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
        item {
            Text("Dashboard ${dayKey.value}", style = MaterialTheme.typography.titleLarge, color = corporateGreen)
            Text(status.value, color = textColor)
            if (isAdminUser(user)) {
                UragasesDropdown(
                    label = "Bodega",
                    selectedText = if (bodega.value > 0) bodegaNameById(ctx, bodega.value) else "Todas las bodegas",
                    options = listOf<JSONObject?>(null) + bodegasCatalog.value,
                    optionLabel = { row -> row?.let { bodegaLabel(it) } ?: "Todas las bodegas" },
                    onSelect = { row -> bodega.value = row?.let { safeString(it, "id_bodega").toSafeInt() } ?: 0 }
                )
            } else {
                Text("Bodega: ${bodegaNameById(ctx, bodega.value)}", color = textColor)
            }
        }
        item {
            Card(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Column(Modifier.padding(12.dp)) {
                    // Missing keys show as zero.
                    Text("Ventas del día: ${formatCOP(s.optDouble("ventas_dia", 0.0))}")
                    Text("Ventas a crédito del día: ${formatCOP(s.optDouble("ventas_credito_dia", 0.0))}")
                    // recaudos_credito_hoy is used instead of cobros_dia whenever that key is
                    // present.
                    Text("Cobros del día: ${formatCOP(s.optDouble(if (s.has("recaudos_credito_hoy")) "recaudos_credito_hoy" else "cobros_dia", 0.0))}")
                    Text("Créditos activos: ${s.optInt("creditos_activos", 0)}")
                    Text("Deuda activa: ${formatCOP(s.optDouble("deuda_activa", 0.0))}", color = primaryOrange)
                    Text("Pedidos pendientes: ${s.optInt("pedidos_pendientes", 0)}")
                    Text("Cilindros salieron hoy: ${s.optInt("cilindros_salieron_hoy", 0)}")
                    Text("Cilindros entraron hoy: ${s.optInt("cilindros_entraron_hoy", 0)}")
                }
            }
            Text("Inventario", style = MaterialTheme.typography.titleMedium, color = corporateGreen)
        }
        // Lazy list keys must be unique, so each line is keyed by its bodega, presentation and
        // brand ids.
        items(inventario.value, key = { "${it.idBodega}|${it.idPresentacion}|${it.idMarca}" }) { line ->
            Text("${line.bodega} · ${line.presentacion} · ${line.marca}: llenas ${line.llenas}, vacías ${line.vacias}", Modifier.padding(vertical = 4.dp))
        }
    }
}
