/*
 * Builds a day's settlement for a bodega and lists the saved settlements. The screen keeps the
 * day, bodega, supports and amount in remembered state. refresh loads saved settlements through
 * loadLiquidationStatus and, online with a bodega, the day's collections and per-day totals, which
 * accumulate in a map keyed "day|bodega". The totals shown and sent are read from that map. Camera
 * or gallery supports are added by appendSupport, and saveLiquidation sends or queues them with
 * the totals, after which refresh runs again.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Adds one encoded support of the day to the ones to send; soporteBase64 keeps the last. */
fun appendSupport(
    status: MutableState<String>,
    soportes: MutableState<List<JSONObject>>,
    soporteBase64: MutableState<String>,
    day: String,
    encoded: String,
    origen: String,
) {
    // Supports are numbered from 1 in order of addition, and the extension is the MIME subtype: a
    // second PNG file gives "liquidacion_<day>_archivo_2.png", and a data URL without a type ends
    // in ".octet-stream".
    val n = soportes.value.size + 1
    val nombre = "liquidacion_${day}_${origen.lowercase()}_$n.${soporteMimeFromDataUrl(encoded).substringAfter("/")}"
    // The list is replaced rather than mutated, so the new value is seen by Compose.
    soportes.value = soportes.value + JSONObject().put("soporte_base64", encoded).put("soporte_nombre", nombre).put("origen", origen)
    soporteBase64.value = encoded
    status.value = "SOPORTE $n AGREGADO ($origen): $nombre"
}

/** The (ventas, cobros, gastos) of one day for a bodega, or summed over every bodega when idBodega is null. Keys are "yyyy-MM-dd|id_bodega". */
fun liquidacionesBalanceScreenTotalsForBodega(
    totals: Map<String, Triple<Double, Double, Double>>,
    fecha: String,
    idBodega: Int?,
): Triple<Double, Double, Double> =
    totals.filterKeys { it.substringBefore("|") == fecha.take(10) && (idBodega == null || it.substringAfter("|") == idBodega.toString()) }
        .values.fold(Triple(0.0, 0.0, 0.0)) { a, t -> Triple(a.first + t.first, a.second + t.second, a.third + t.third) }

/** The stored estado; without one, PENDIENTE while a saldo is owed to the company, else PAGADA. */
fun liquidacionEstadoHistorialApp(row: JSONObject): String =
    safeString(row, "estado").uppercase().ifBlank { if (parseMoneyValue(safeString(row, "saldo_pendiente_empresa")) > 0.0) "PENDIENTE" else "PAGADA" }

/** liquidation_collections for one day and bodega: the day's collections and, per "day|bodega", its (ventas, cobros, gastos). */
suspend fun loadLiquidationCollections(
    user: SessionUser,
    fecha: String,
    idBodega: Int,
): Pair<LiquidationCollectionsResult, Map<String, Triple<Double, Double, Double>>> {
    // Errors propagate to the caller; refresh catches them.
    val res = ServerApi.get("liquidation_collections", userScopedParams(user, mapOf("fecha" to fecha, "id_bodega" to idBodega.toString())))
    val rows = res.optJSONArray("rows")?.toObjectList().orEmpty()
    // A missing totals_by_day gives no days, so both the cobros map and the totals come out empty.
    val byDay = res.optJSONObject("totals_by_day") ?: JSONObject()
    val days = byDay.keys().asSequence().toList()
    // server_row_count defaults to the rows received, so without it the screen shows the count as
    // n de n.
    val result = LiquidationCollectionsResult(
        rows,
        days.associateWith { byDay.getJSONObject(it).optDouble("cobros", 0.0) },
        res.optInt("server_row_count", rows.size),
        res.optBoolean("truncated"),
        res.optString("warning"),
    )
    // Every day is tagged with the requested bodega, not one taken from the response;
    // getJSONObject throws if a day's entry is not an object.
    val totals = days.associate { d ->
        val t = byDay.getJSONObject(d)
        "$d|$idBodega" to Triple(t.optDouble("ventas", 0.0), t.optDouble("cobros", 0.0), t.optDouble("gastos", 0.0))
    }
    return result to totals
}

/** The saved settlements of the bodega (every one for 0): from liquidation_status online, else from the local cache. */
suspend fun loadLiquidationStatus(context: Context, user: SessionUser, idBodega: Int, isOnline: Boolean): LiquidationStatusResult = withContext(Dispatchers.IO) {
    // Offline, or on any server failure, res is null and the local cache is used.
    val res = if (isOnline) runCatching { ServerApi.get("liquidation_status", userScopedParams(user, mapOf("id_bodega" to idBodega.toString()))) }.getOrNull() else null
    // Server rows are cached and used as returned; only the local fallback is filtered by scope
    // and by bodega, where 0 keeps all.
    val rows = res?.optJSONArray("rows")?.toObjectList()?.also { LocalDb.mergeRowsCapped(context, "liquidaciones_dia", it, "id_liquidacion") }
        ?: filterByUserScope("liquidaciones_dia", localRows(context, "liquidaciones_dia"), user, context)
            .filter { idBodega <= 0 || safeString(it, "id_bodega") == idBodega.toString() }
    // registeredKeys pairs the first ten characters of fecha_balance with id_bodega, the form the
    // screen checks the chosen day against.
    LiquidationStatusResult(
        rows.sortedByDescending { safeString(it, "fecha_balance") },
        rows.map { "${safeString(it, "fecha_balance").take(10)}|${safeString(it, "id_bodega")}" }.toSet(),
        res?.optInt("server_row_count", rows.size) ?: rows.size,
    )
}

/** Sends or queues the day's settlement as "save_liquidation" with its supports; any failure ends as "ERROR: …" in status. */
suspend fun saveLiquidation(
    context: Context,
    user: SessionUser,
    isOnline: Boolean,
    day: String,
    idBodega: Int,
    totals: Triple<Double, Double, Double>,
    abono: MutableState<String>,
    soportes: MutableState<List<JSONObject>>,
    soporteBase64: MutableState<String>,
    status: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    try {
        // A bodega is required; an admin with none chosen gets this message in status.
        if (idBodega <= 0) throw Exception("Seleccione la bodega de la liquidación.")
        val (ventas, cobros, gastos) = totals
        // One id serves both as id_liquidacion and inside grupo_liquidacion.
        val id = generateId()
        val payload = JSONObject()
            .put("id_liquidacion", id.toString())
            .put("grupo_liquidacion", "LIQ-$id")
            .put("fecha_liquidacion", day)
            .put("id_bodega", idBodega)
            .put("total_ventas", ventas)
            .put("total_cobros", cobros)
            .put("total_gastos", gastos)
            .put("total_abonar", ventas + cobros - gastos)
            .put("abono_empresa", parseMoneyValue(abono.value))
            .put("soportes", JSONArray(soportes.value))
            .put("soporte_base64", soporteBase64.value)
        // The actor and scope parameters are copied into the body, replacing keys of the same
        // name.
        userScopedParams(user, emptyMap()).forEach { (k, v) -> payload.put(k, v) }
        val msg = executeOrQueueAction(context, "save_liquidation", payload, isOnline)
        LocalDb.requestSyncNow(context)
        status.value = "LIQUIDACIÓN GUARDADA: $msg"
        // The form is cleared only on success; after an error the amount and supports stay for
        // another try.
        abono.value = ""
        soportes.value = emptyList()
        soporteBase64.value = ""
    } catch (e: Exception) {
        status.value = "ERROR: ${e.message ?: e.javaClass.simpleName}"
    } finally {
        // Runs on success and failure alike, re-enabling the save button.
        saving.value = false
    }
}

@Composable
fun LiquidacionesScreen(user: SessionUser, isOnline: Boolean) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val admin = isAdminUser(user)
    val day = remember { mutableStateOf(todayDateOnly()) }
    val selectedBodega = remember { mutableStateOf<JSONObject?>(null) }
    val bodegas = remember { mutableStateOf(listOf<JSONObject>()) }
    val status = remember { mutableStateOf("") }
    val soportes = remember { mutableStateOf(listOf<JSONObject>()) }
    val soporteBase64 = remember { mutableStateOf("") }
    val processingSupport = remember { mutableStateOf(false) }
    val abono = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val collections = remember { mutableStateOf<LiquidationCollectionsResult?>(null) }
    val totalsByDayAndBodega = remember { mutableStateOf(mapOf<String, Triple<Double, Double, Double>>()) }
    val liquidaciones = remember { mutableStateOf<LiquidationStatusResult?>(null) }

    // Admins use the chosen bodega, or 0 when none is chosen; other users use their resolved
    // bodega.
    val idBodega = if (admin) selectedBodega.value?.let { safeString(it, "id_bodega").toIntOrNull() } ?: 0 else effectiveUserBodegaId(ctx, user)
    // Non-positive ids become null, which sums every bodega of the day: with "D|3" at (100, 50,
    // 20) and "D|5" at (10, 0, 5), bodega 3 gives (100, 50, 20) and no bodega gives (110, 50, 25).
    val totals = liquidacionesBalanceScreenTotalsForBodega(totalsByDayAndBodega.value, day.value, idBodega.takeIf { it > 0 })
    val (ventas, cobros, gastos) = totals

    // Saved settlements always reload, but collections and totals load only online and with a
    // bodega, so offline the totals come only from what earlier refreshes stored.
    suspend fun refresh() {
        liquidaciones.value = loadLiquidationStatus(ctx, user, idBodega, isOnline)
        if (!isOnline || idBodega <= 0) return
        try {
            val (c, t) = loadLiquidationCollections(user, day.value, idBodega)
            collections.value = c
            // Merged, not replaced, so totals of other days and bodegas stay available for the
            // rows listed below; a newer load overwrites the same key.
            totalsByDayAndBodega.value = totalsByDayAndBodega.value + t
        } catch (e: Exception) {
            // Cancellation is rethrown so a restarted LaunchedEffect stops this call instead of
            // reporting it as an error.
            if (e is CancellationException) throw e
            status.value = "ERROR: ${e.message ?: e.javaClass.simpleName}"
        }
    }
    LaunchedEffect(isOnline) {
        if (isOnline) LocalDb.syncDownAll(ctx, user)
        bodegas.value = localRows(ctx, "bodegas")
    }
    // Runs again whenever connectivity, bodega or day changes, but only once the day has all ten
    // characters of a full date.
    LaunchedEffect(isOnline, idBodega, day.value) {
        if (day.value.length == 10) refresh()
    }
    // processingSupport is set before launch; a cancelled capture resets it here, and a taken one
    // passes it on to liquidacionesBalanceCameraCapture.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        if (bmp == null) processingSupport.value = false
        else scope.launch { liquidacionesBalanceCameraCapture(day.value, bmp, status, soportes, soporteBase64, processingSupport) }
    }
    // Encoding runs on the IO dispatcher and the result is added as an ARCHIVO support; on failure
    // the list stays as it was.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            scope.launch {
                try {
                    val encoded = withContext(Dispatchers.IO) { liquidacionesBalanceImageEncoded(ctx, it) }
                    appendSupport(status, soportes, soporteBase64, day.value, encoded, "ARCHIVO")
                } catch (e: Exception) {
                    status.value = "ERROR: NO SE PUDO PROCESAR EL ARCHIVO: ${e.message ?: e.javaClass.simpleName}"
                }
            }
        }
    }

    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text("Liquidaciones", color = corporateGreen, fontWeight = FontWeight.Bold)
            if (admin) {
                UragasesDropdown("Bodega", selectedBodega.value?.let { bodegaLabel(it) }.orEmpty(), bodegas.value, ::bodegaLabel, onSelect = { selectedBodega.value = it })
            } else {
                Text("Bodega: ${bodegaNameById(ctx, idBodega)}", color = textColor)
            }
            UragasesDateField("Fecha de la liquidación", day.value) { day.value = it }
            Text("VENTAS: ${formatCOP(ventas)} | COBROS CARTERA: ${formatCOP(cobros)}", color = textColor)
            Text("GASTOS: ${formatCOP(gastos)} | A ENTREGAR: ${formatCOP(ventas + cobros - gastos)}", color = primaryOrange, fontWeight = FontWeight.Bold)
            collections.value?.let { c ->
                Text("COBROS DEL DÍA: ${c.rows.size} de ${c.serverRowCount}", color = textColor)
                if (c.truncated || c.warning.isNotBlank()) Text(c.warning.ifBlank { "Lista de cobros incompleta." }, color = primaryOrange)
            }
            // Compares the full day text and the current bodega against registeredKeys; with no
            // bodega the key ends in "|0".
            if (liquidaciones.value?.registeredKeys?.contains("${day.value}|$idBodega") == true) {
                Text("ESTE DÍA YA TIENE LIQUIDACIÓN GUARDADA", color = primaryOrange, fontWeight = FontWeight.Bold)
            }
            VentaCampo("Abono a la empresa", abono, money = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(enabled = !processingSupport.value, onClick = { processingSupport.value = true; camera.launch(null) }) { Text("Foto soporte") }
                Button(enabled = !processingSupport.value, onClick = { gallery.launch("image/*") }) { Text("Soporte desde archivo") }
            }
            Text("Soportes: ${soportes.value.size}", color = textColor)
            // Saving is blocked while a support is still being processed, so the payload is not
            // built mid-capture.
            Button(
                enabled = !saving.value && !processingSupport.value,
                onClick = {
                    saving.value = true
                    scope.launch {
                        // refresh runs after every attempt, so the saved-day banner and the list
                        // update once the save is sent or queued.
                        saveLiquidation(ctx, user, isOnline, day.value, idBodega, totals, abono, soportes, soporteBase64, status, saving)
                        refresh()
                    }
                }
            ) { Text(if (saving.value) "Guardando..." else "Guardar liquidación") }
            if (status.value.isNotBlank()) Text(status.value, color = if (status.value.startsWith("ERROR")) primaryOrange else corporateGreen)
        }
        // Rows are keyed by id_liquidacion, and each one is drawn with the whole totals map.
        items(liquidaciones.value?.rows.orEmpty(), key = { safeString(it, "id_liquidacion") }) { row ->
            Card(Modifier.fillMaxWidth()) { LiquidacionesBalanceRowContent(row, totalsByDayAndBodega.value, ctx)(this) }
        }
    }
}
