/*
 * Lets a user record an expense and lists the expenses in scope. On start, and on each
 * connectivity change, the screen syncs the local cache when online, then reads expenses, bodegas
 * and PUC accounts. Every form field lives in its own remembered state, and the support comes from
 * a camera preview or a picked file as an encoded string with a name. Saving hands all of that
 * state to SaveExpenseAction and then reloads the list through loadGastos.
 */
package com.dalbedex.uragases

import android.content.Context
import android.provider.OpenableColumns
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
import androidx.compose.material3.OutlinedTextField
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Admins always; other users when their permisos give "crear" on the gastos module. */
fun canReportExpenseApp(user: SessionUser): Boolean =
    isAdminUser(user) || user.permisosAcciones["gastos"].orEmpty().any { it.equals("crear", ignoreCase = true) }

/** The MIME type a data URL names: "data:image/jpeg;base64,..." gives "image/jpeg". */
fun soporteMimeFromDataUrl(dataUrl: String): String =
    dataUrl.substringAfter("data:", "").substringBefore(";", "").ifBlank { "application/octet-stream" }

/** The expenses in the user's scope, newest first; online, the server's latest page is merged into the local cache first. */
suspend fun loadGastos(context: Context, user: SessionUser, isOnline: Boolean): List<JSONObject> = withContext(Dispatchers.IO) {
    // Only the first page of 50 rows is fetched; any server error is swallowed by runCatching and
    // the local cache is read as it stands.
    if (isOnline) {
        runCatching { ServerApi.get("list", userScopedParams(user, mapOf("table" to "ug_gastos", "page" to "1", "per_page" to "50"))) }
            .getOrNull()?.optJSONArray("rows")?.toObjectList()
            ?.let { LocalDb.mergeRowsCapped(context, "ug_gastos", it, "id_gasto") }
    }
    // fecha_gasto is sorted as a string, so newest-first holds only when the dates sort lexically.
    filterByUserScope("ug_gastos", localRows(context, "ug_gastos"), user, context).sortedByDescending { safeString(it, "fecha_gasto") }
}

@Composable
fun GastosScreen(user: SessionUser, isOnline: Boolean) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val admin = isAdminUser(user)
    // A placeholder bodega with id 0 that admins can choose to mark a company-wide expense.
    val generalEmpresa = remember { JSONObject().put("id_bodega", 0).put("nombre", "GASTO GENERAL DE LA EMPRESA") }
    val selectedBodega = remember { mutableStateOf<JSONObject?>(null) }
    val selectedCuentaPuc = remember { mutableStateOf<JSONObject?>(null) }
    val fechaGasto = remember { mutableStateOf(todayDateOnly()) }
    val concepto = remember { mutableStateOf("") }
    val descripcion = remember { mutableStateOf("") }
    val proveedor = remember { mutableStateOf("") }
    val metodoPago = remember { mutableStateOf("EFECTIVO") }
    val referenciaPago = remember { mutableStateOf("") }
    val total = remember { mutableStateOf("") }
    val soporteBase64 = remember { mutableStateOf("") }
    val soporteNombre = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val savingExpense = remember { mutableStateOf(false) }
    val gastos = remember { mutableStateOf(listOf<JSONObject>()) }
    val bodegas = remember { mutableStateOf(listOf<JSONObject>()) }
    val cuentas = remember { mutableStateOf(listOf<JSONObject>()) }

    // Admins get the chosen bodega's id, or 0 with none chosen; other users always get their
    // resolved bodega.
    val idBodega = if (admin) selectedBodega.value?.let { safeString(it, "id_bodega").toIntOrNull() } ?: 0 else effectiveUserBodegaId(ctx, user)
    // True only when an admin has chosen an entry whose id is not positive, i.e. the placeholder.
    // With nothing chosen idBodega is also 0 but this stays false, so SaveExpenseAction can tell
    // the two cases apart.
    val esGastoGeneralEmpresa = admin && selectedBodega.value != null && idBodega <= 0
    // 0 when no account is chosen or its id_cuenta is not a number.
    val idCuentaPuc = selectedCuentaPuc.value?.let { safeString(it, "id_cuenta").toIntOrNull() } ?: 0

    // Online the local cache (PUC accounts, bodegas, expenses) is synced first.
    LaunchedEffect(isOnline) {
        // Keyed on isOnline, so coming back online syncs and reloads everything.
        if (isOnline) LocalDb.syncDownAll(ctx, user)
        gastos.value = loadGastos(ctx, user, isOnline)
        bodegas.value = localRows(ctx, "bodegas")
        cuentas.value = localRows(ctx, "ug_puc_cuentas")
    }
    // A cancelled capture gives null and leaves the current support in place; a taken photo gets a
    // name built from generateId.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        bmp?.let {
            soporteBase64.value = bitmapToDataImageBase64(it)
            soporteNombre.value = "foto_gasto_${generateId()}.jpg"
        }
    }
    // Only the encoding runs on the IO dispatcher; if anything throws, the previous support is
    // kept and the message goes to status.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            scope.launch {
                try {
                    soporteBase64.value = withContext(Dispatchers.IO) { liquidacionesBalanceImageEncoded(ctx, it) }
                    // The picked file's display name, or "soporte_gasto" when the provider gives
                    // none.
                    soporteNombre.value = ctx.contentResolver.query(it, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                        ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: "soporte_gasto"
                } catch (e: Exception) {
                    status.value = "ERROR: ${e.message}"
                }
            }
        }
    }

    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text("Gastos", color = corporateGreen, fontWeight = FontWeight.Bold)
            if (admin) {
                // The placeholder is listed before the cached bodegas.
                UragasesDropdown("Bodega", selectedBodega.value?.let { bodegaLabel(it) }.orEmpty(), listOf(generalEmpresa) + bodegas.value, ::bodegaLabel, onSelect = { selectedBodega.value = it })
            } else {
                Text("Bodega: ${bodegaNameById(ctx, idBodega)}", color = textColor)
            }
            UragasesDropdown("Cuenta PUC", selectedCuentaPuc.value?.let { cuentaPucLabel(it) }.orEmpty(), cuentas.value, ::cuentaPucLabel, onSelect = { selectedCuentaPuc.value = it })
            UragasesDateField("Fecha del gasto", fechaGasto.value) { fechaGasto.value = it }
            GastoTextField("Concepto", concepto)
            GastoTextField("Descripción", descripcion)
            GastoTextField("Proveedor", proveedor)
            GastoTextField("Método de pago", metodoPago)
            GastoTextField("Referencia de pago", referenciaPago)
            VentaCampo("Total", total, money = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { camera.launch(null) }) { Text("Tomar foto") }
                // The picker is opened for any MIME type.
                Button(onClick = { picker.launch("*/*") }) { Text("Cargar documento") }
            }
            Text("Soporte: ${soporteNombre.value.ifBlank { "SIN SOPORTE" }}", color = textColor)
            // savingExpense is set before the coroutine starts, so the button turns off at once;
            // the flag itself is handed to SaveExpenseAction along with the form state.
            Button(
                enabled = !savingExpense.value,
                onClick = {
                    savingExpense.value = true
                    scope.launch {
                        SaveExpenseAction(user, idBodega, idCuentaPuc, ctx, isOnline, selectedBodega, total, concepto, soporteBase64, esGastoGeneralEmpresa, fechaGasto, selectedCuentaPuc, descripcion, proveedor, metodoPago, referenciaPago, soporteNombre, status, savingExpense).save()
                        // The list is reloaded after every save attempt, whatever its outcome.
                        gastos.value = loadGastos(ctx, user, isOnline)
                    }
                }
            ) { Text(if (savingExpense.value) "Guardando..." else "Guardar gasto") }
            // Messages starting with ERROR show in orange, any other in green.
            if (status.value.isNotBlank()) Text(status.value, color = if (status.value.startsWith("ERROR")) primaryOrange else corporateGreen)
        }
        // id_gasto is the list key, so each row shown needs a distinct one.
        items(gastos.value, key = { safeString(it, "id_gasto") }) { g ->
            Card(Modifier.fillMaxWidth()) { with(ExpenseSummaryContent(g, ctx)) { Content() } }
        }
    }
}

/**
 * A single-line field that writes every edit straight into the given state.
 */
@Composable
private fun GastoTextField(label: String, state: MutableState<String>) {
    OutlinedTextField(value = state.value, onValueChange = { state.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}
