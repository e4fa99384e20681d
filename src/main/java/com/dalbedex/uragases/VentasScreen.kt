/*
 * Builds the sales screen: picking or creating a client, entering product lines with their
 * received empties, choosing payment type and cuotas, signing and saving, and listing queued
 * sales. All form state lives in remembered MutableStates, and each list of lines is kept as
 * parallel JSON-array texts where index i of every array belongs to line i. Catalogs load from the
 * local database first, then again after a download when online. Saving runs in order: a trial
 * armarPayload validates, the signature pad opens with orientation locked, and the signed payload
 * goes to SaveSaleAction with every form state.
 */
package com.dalbedex.uragases

import android.app.Activity
import android.content.pm.ActivityInfo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/** One empty line in the JSON-array texts that hold the sale lines. */
private const val EMPTY_LINE_JSON = "[\"\"]"

/** A text field; money fields keep digits only, show them as pesos and open the number keyboard. */
@Composable
internal fun VentaCampo(label: String, state: MutableState<String>, money: Boolean = false) {
    // Delegates to the value-and-callback overload, writing each edit straight back into the given
    // state.
    VentaCampo(label, state.value, money) { state.value = it }
}

@Composable
internal fun VentaCampo(label: String, value: String, money: Boolean = false, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(if (money) it.filter(Char::isDigit) else it) },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (money) ColombianPesoVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (money) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth()
    )
}

/** CONTADO / CRÉDITO; the chosen one is filled. */
@Composable
internal fun TipoPagoSelector(tipoPago: MutableState<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each pair maps the stored value to its label, so the state always holds the unaccented
        // "CREDITO". The chosen option is a filled button whose click does nothing, and only the
        // other option can change the state.
        listOf("CONTADO" to "CONTADO", "CREDITO" to "CRÉDITO").forEach { (valor, texto) ->
            if (tipoPago.value == valor) Button(onClick = {}) { Text(texto) } else OutlinedButton(onClick = { tipoPago.value = valor }) { Text(texto) }
        }
    }
}

/** Number of cuotas and one due date per cuota, kept as "yyyy-MM-dd,yyyy-MM-dd". */
@Composable
internal fun CuotasCampos(numeroCuotas: MutableState<String>, fechasCuotasStr: MutableState<String>) {
    VentaCampo("Número de cuotas", numeroCuotas.value) {
        numeroCuotas.value = it.filter(Char::isDigit)
        // Every change of the count rebuilds the date text from the new count and the current
        // dates through fechasCuotasPorDefecto, so the date fields below follow the count.
        fechasCuotasStr.value = fechasCuotasPorDefecto(numeroCuotas.value.toSafeInt(), fechasCuotasStr.value)
    }
    // Blank entries are dropped, and an edit rewrites the text from this filtered list. For
    // example, "2030-01-01,,2030-02-01" shows two fields, and editing either one stores just two
    // comma-joined dates.
    val fechas = fechasCuotasStr.value.split(",").filter { it.isNotBlank() }
    fechas.forEachIndexed { k, fecha ->
        UragasesDateField("Fecha cuota ${k + 1}", fecha) { nueva ->
            fechasCuotasStr.value = fechas.toMutableList().apply { set(k, nueva.trim()) }.joinToString(",")
        }
    }
}

/** Line i of an empties list (received with a product, or additional): presentación, marca and cantidad. */
@Composable
private fun LineaVacios(
    sufijo: String,
    i: Int,
    presIds: MutableState<String>,
    marcaIds: MutableState<String>,
    cantidades: MutableState<String>,
    presentaciones: List<JSONObject>,
    marcas: List<JSONObject>
) {
    // A line index past the end of a list reads as "", so a shorter list shows an empty choice
    // instead of failing.
    val pres = jsonLineValues(presIds.value).getOrElse(i) { "" }
    val marca = jsonLineValues(marcaIds.value).getOrElse(i) { "" }
    // The shown label is the catalog row whose id matches the stored one; an id missing from the
    // catalog shows as empty.
    UragasesDropdown("Presentación $sufijo", presentaciones.firstOrNull { it.safeString("id_presentacion") == pres }?.presentacionLabel().orEmpty(), presentaciones, PresentacionLabel) {
        presIds.value = jsonLineSet(presIds.value, i, it.safeString("id_presentacion"))
    }
    UragasesDropdown("Marca $sufijo", marcas.firstOrNull { it.safeString("id_marca") == marca }?.marcaLabel().orEmpty(), marcas, MarcaLabel) {
        marcaIds.value = jsonLineSet(marcaIds.value, i, it.safeString("id_marca"))
    }
    VentaCampo("Cantidad $sufijo", jsonLineValues(cantidades.value).getOrElse(i) { "" }) {
        // Quantities keep digits only, matching the digit-only quantity fields of the product
        // lines.
        cantidades.value = jsonLineSet(cantidades.value, i, it.filter(Char::isDigit))
    }
}

/** Locks the screen orientation while the signature pad is open. */
@Composable
internal fun BloquearOrientacion(bloqueada: Boolean) {
    val ctx = LocalContext.current
    // Keyed on the flag, the effect reruns only when it changes. If the context is not an
    // Activity, the safe cast gives null and the orientation is left as it is.
    LaunchedEffect(bloqueada) {
        (ctx as? Activity)?.requestedOrientation =
            if (bloqueada) ActivityInfo.SCREEN_ORIENTATION_LOCKED else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}

@Composable
fun VentasScreen(user: SessionUser, isOnline: Boolean) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf("") }
    // A counter whose only job is to be bumped: each new value reruns the effect that reloads the
    // pending sales. SaveSaleAction and FlushPendingAction receive it for that reason.
    val pendingSalesRevision = remember { mutableStateOf(0) }
    // These three are non-null only while a queued sale is being corrected. armarPayload copies
    // the sync id and pedido id into the payload, and the signature step reuses the sale id.
    val editingSaleSyncId = remember { mutableStateOf<String?>(null) }
    val editingSaleId = remember { mutableStateOf<String?>(null) }
    val editingPedidoId = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf("") }
    val guardandoFirma = remember { mutableStateOf(false) }
    val showSignature = remember { mutableStateOf(false) }
    val orientacionBloqueada = remember { mutableStateOf(false) }
    val selClienteId = remember { mutableStateOf("") }
    val selectedClientJson = remember { mutableStateOf("") }
    val docCliente = remember { mutableStateOf("") }
    // Product line i is index i across detallePresIds, detalleMarcaIds, detalleCantidades and
    // detallePrecios, so any change to the line count must touch all four arrays.
    val detallePresIds = remember { mutableStateOf(EMPTY_LINE_JSON) }
    val detalleMarcaIds = remember { mutableStateOf(EMPTY_LINE_JSON) }
    val detalleCantidades = remember { mutableStateOf(EMPTY_LINE_JSON) }
    val detallePrecios = remember { mutableStateOf(EMPTY_LINE_JSON) }
    val detalleRecibidosPresIds = remember { mutableStateOf(EMPTY_LINE_JSON) }
    val detalleRecibidosMarcaIds = remember { mutableStateOf(EMPTY_LINE_JSON) }
    val detalleRecibidosCantidades = remember { mutableStateOf(EMPTY_LINE_JSON) }
    // Line i's received-empties section is open when entry i is "1". It starts null, with no
    // section open.
    val detalleRecibidosVisiblesJson = remember { mutableStateOf<String?>(null) }
    val vaciosExtraPresIds = remember { mutableStateOf(EMPTY_LINE_JSON) }
    val vaciosExtraMarcaIds = remember { mutableStateOf(EMPTY_LINE_JSON) }
    val vaciosExtraCantidades = remember { mutableStateOf(EMPTY_LINE_JSON) }
    val showVaciosExtra = remember { mutableStateOf(false) }
    val montoPagadoManual = remember { mutableStateOf("") }
    val tipoPago = remember { mutableStateOf("CONTADO") }
    val numeroCuotas = remember { mutableStateOf("") }
    val fechasCuotasStr = remember { mutableStateOf("") }
    val clientesAll = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val presentaciones = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val marcas = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val precios = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val showNuevoCliente = remember { mutableStateOf(false) }
    val nuevoNombre = remember { mutableStateOf("") }
    val nuevoApodo = remember { mutableStateOf("") }
    val nuevoIdentificacion = remember { mutableStateOf("") }
    val nuevoTelefono = remember { mutableStateOf("") }
    val nuevoWhatsapp = remember { mutableStateOf("") }
    val nuevoCorreo = remember { mutableStateOf("") }
    val nuevoMunicipio = remember { mutableStateOf(municipiosUraba.first()) }
    val nuevoVereda = remember { mutableStateOf("") }
    val nuevoDireccion = remember { mutableStateOf("") }
    val nuevoLimiteCredito = remember { mutableStateOf("") }
    val nuevoPrecioEspecial = remember { mutableStateOf("") }
    val pending = remember { mutableStateOf<List<JSONObject>>(emptyList()) }

    // Local lists first; online they are refreshed from the server and read again.
    LaunchedEffect(isOnline) {
        val locales = withContext(Dispatchers.IO) { catalogosLocales(ctx) }
        clientesAll.value = locales[0]
        presentaciones.value = locales[1]
        marcas.value = locales[2]
        precios.value = locales[3]
        if (isOnline) {
            loading.value = true
            try {
                withContext(Dispatchers.IO) { LocalDb.syncDownAllOrThrow(ctx, user) }
                // The local catalogs are read again after the download so the screen shows the
                // freshly synced rows.
                cargarDatosOnlineSuccess(withContext(Dispatchers.IO) { catalogosLocales(ctx) }, clientesAll, presentaciones, marcas, precios, loading, status)
            } catch (e: Exception) {
                // Cancellation is rethrown so that leaving the screen or a change of isOnline
                // stops the effect instead of being reported as a load error.
                if (e is CancellationException) throw e
                cargarDatosOnlineFailure(e, loading, error)
            }
        }
    }
    LaunchedEffect(pendingSalesRevision.value) {
        pending.value = withContext(Dispatchers.IO) {
            // The queued sale actions are read off the main thread and sorted with the comparator
            // before being shown.
            LocalDb.pendingSaleActions(ctx).sortedWith(LastUpdateDescendingThenBy(NeedsCorrectionFirstComparator()))
        }
    }
    BloquearOrientacion(orientacionBloqueada.value)

    // Text that doesn't parse as a JSON object leaves clienteSel null, which the screen treats as
    // no client selected.
    val clienteSel = runCatching { JSONObject(selectedClientJson.value) }.getOrNull()
    // The user's effective bodega wins when it is positive; otherwise the selected client's
    // id_bodega is used, and with no client it is "". For example, user bodega 0 and client
    // id_bodega "10" give "10".
    val bodegaVenta = effectiveUserBodegaId(ctx, user).takeIf { it > 0 }?.toString() ?: clienteSel?.safeString("id_bodega").orEmpty()
    // These are snapshots parsed on each recomposition. Callbacks that run after a state write in
    // the same handler must read the state again rather than use them.
    val pres = jsonLineValues(detallePresIds.value)
    val marcasLinea = jsonLineValues(detalleMarcaIds.value)
    val cantidades = jsonLineValues(detalleCantidades.value)
    val preciosLinea = jsonLineValues(detallePrecios.value)
    val visibles = jsonLineValues(detalleRecibidosVisiblesJson.value)
    val extraPres = jsonLineValues(vaciosExtraPresIds.value)

    // Reads the state again because it runs right after a dropdown has written the new
    // presentación or marca, which the snapshots don't yet hold. A blank zone price leaves the
    // current price untouched.
    fun ponerPrecio(i: Int) {
        precioZona(precios.value, bodegaVenta, jsonLineValues(detallePresIds.value).getOrElse(i) { "" }, jsonLineValues(detalleMarcaIds.value).getOrElse(i) { "" })
            .takeIf { it.isNotBlank() }?.let { detallePrecios.value = jsonLineSet(detallePrecios.value, i, it) }
    }

    // Converts one line's texts to numbers; precio is added only when given, so empties lines
    // carry no precio key.
    fun linea(presId: String, marcaId: String, cantidad: String, precio: String = "") = JSONObject()
        .put("id_presentacion", presId.toSafeInt()).put("id_marca", marcaId.toSafeInt()).put("cantidad", cantidad.toSafeInt())
        .apply { if (precio.isNotBlank()) put("precio", parseMoneyValue(precio)) }

    // Builds the sale JSON from the snapshots and the empties states. There is one detalle entry
    // per product line.
    fun armarPayload(idVenta: Int, firma: String): JSONObject {
        val recPres = jsonLineValues(detalleRecibidosPresIds.value)
        val recMarca = jsonLineValues(detalleRecibidosMarcaIds.value)
        val recCant = jsonLineValues(detalleRecibidosCantidades.value)
        val extMarca = jsonLineValues(vaciosExtraMarcaIds.value)
        val extCant = jsonLineValues(vaciosExtraCantidades.value)
        val detalle = pres.indices.map { i -> linea(pres[i], marcasLinea.getOrElse(i) { "" }, cantidades.getOrElse(i) { "" }, preciosLinea.getOrElse(i) { "" }) }
        // Only open sections count. For example, with two products and visibles ["","1"],
        // recibidos holds just index 1 of the received lists. Extra empties are included only
        // while their section is shown; when it is hidden they are left out but keep their values.
        val recibidos = pres.indices.filter { visibles.getOrElse(it) { "" } == "1" }
            .map { i -> linea(recPres.getOrElse(i) { "" }, recMarca.getOrElse(i) { "" }, recCant.getOrElse(i) { "" }) } +
            if (showVaciosExtra.value) extraPres.indices.map { i -> linea(extraPres[i], extMarca.getOrElse(i) { "" }, extCant.getOrElse(i) { "" }) } else emptyList()
        return buildSalePayload(ctx, user, idVenta, selClienteId.value, detalle, recibidos, tipoPago.value, montoPagadoManual.value, numeroCuotas.value, fechasCuotasStr.value, firma).apply {
            // A corrected pending sale keeps its queue entry, so it is replaced in place.
            editingSaleSyncId.value?.let { put("client_sync_id", it) }
            editingPedidoId.value?.let { put("id_pedido_pen", it) }
        }
    }

    // Pours a queued sale back into the form. The queue entry's "id" becomes the sync id, which
    // armarPayload later sends as client_sync_id.
    fun corregir(item: JSONObject) {
        val p = item.optJSONObject("payload") ?: JSONObject()
        // Takes one key's values from each row, giving a JSON array text; no rows give [""], one
        // empty line.
        fun lineas(rows: List<JSONObject>, key: String) = JSONArray(rows.map { it.safeString(key) }.ifEmpty { listOf("") }).toString()
        val det = p.optJSONArray("detalle")?.toObjectList().orEmpty()
        val vac = p.optJSONArray("vacios_recibidos")?.toObjectList().orEmpty()
        val cliente = clientesAll.value.firstOrNull { it.safeString("id_cliente") == p.safeString("id_cliente") }
        editingSaleSyncId.value = item.optString("id")
        editingSaleId.value = p.safeString("id_venta")
        // A blank pedido id becomes null, so armarPayload leaves id_pedido_pen out.
        editingPedidoId.value = p.safeString("id_pedido_pen").ifBlank { null }
        selClienteId.value = p.safeString("id_cliente")
        selectedClientJson.value = cliente?.toString().orEmpty()
        docCliente.value = cliente?.safeString("identificacion").orEmpty()
        detallePresIds.value = lineas(det, "id_presentacion")
        detalleMarcaIds.value = lineas(det, "id_marca")
        detalleCantidades.value = lineas(det, "cantidad")
        // Prices are turned into whole-number text to match the digit-only money field.
        detallePrecios.value = JSONArray(det.map { parseMoneyValue(it.safeString("precio")).toLong().toString() }.ifEmpty { listOf("") }).toString()
        // armarPayload merges received and extra empties into one list, so the stored sale can't
        // tell them apart. All of them are therefore loaded as extra empties, and that section
        // opens when there are any.
        detalleRecibidosPresIds.value = EMPTY_LINE_JSON
        detalleRecibidosMarcaIds.value = EMPTY_LINE_JSON
        detalleRecibidosCantidades.value = EMPTY_LINE_JSON
        detalleRecibidosVisiblesJson.value = null
        vaciosExtraPresIds.value = lineas(vac, "id_presentacion")
        vaciosExtraMarcaIds.value = lineas(vac, "id_marca")
        vaciosExtraCantidades.value = lineas(vac, "cantidad")
        showVaciosExtra.value = vac.isNotEmpty()
        tipoPago.value = p.safeString("tipo_pago").ifBlank { "CONTADO" }
        montoPagadoManual.value = parseMoneyValue(p.safeString("monto_pagado")).toLong().toString()
        // A stored count of "0" shows as an empty field.
        numeroCuotas.value = p.safeString("numero_cuotas").takeIf { it != "0" }.orEmpty()
        // The date array is joined into the comma-separated text that CuotasCampos reads.
        fechasCuotasStr.value = p.optJSONArray("fechas_cuotas")?.let { a -> (0 until a.length()).joinToString(",") { a.optString(it) } }.orEmpty()
        status.value = "Corrija la venta #${p.safeString("id_venta")} y guárdela de nuevo."
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Ventas", fontWeight = FontWeight.Bold, color = corporateGreen)
        if (loading.value) Text("Actualizando listas…", color = textColor)
        if (status.value.isNotBlank()) Text(status.value, color = corporateGreen)
        if (error.value.isNotBlank()) Text(error.value, color = Color.Red)

        // While the signature pad is shown it replaces the whole form.
        if (showSignature.value) {
            UragasesSignaturePad(
                busy = guardandoFirma.value,
                onSignatureCaptured = { firma ->
                    guardandoFirma.value = true
                    val idGeneradoVenta = editingSaleId.value?.toSafeInt()?.takeIf { it > 0 } ?: generateSaleId()
                    val idGeneradoPedido = editingPedidoId.value?.toSafeInt() ?: 0
                    val payloadVenta = armarPayload(idGeneradoVenta, firma)
                    scope.launch {
                        // SaveSaleAction is built with the payload, both ids and every form state,
                        // and is invoked immediately inside the coroutine.
                        SaveSaleAction(
                            ctx, payloadVenta, isOnline, idGeneradoVenta, idGeneradoPedido, EMPTY_LINE_JSON, status, pendingSalesRevision,
                            editingSaleSyncId, editingSaleId, editingPedidoId, error, guardandoFirma, showSignature, orientacionBloqueada,
                            selClienteId, selectedClientJson, docCliente, detallePresIds, detalleMarcaIds, detalleCantidades, detallePrecios,
                            detalleRecibidosPresIds, detalleRecibidosMarcaIds, detalleRecibidosCantidades, detalleRecibidosVisiblesJson,
                            vaciosExtraPresIds, vaciosExtraMarcaIds, vaciosExtraCantidades, showVaciosExtra, montoPagadoManual, tipoPago,
                            numeroCuotas, fechasCuotasStr
                        )()
                    }
                },
                onCancel = { showSignature.value = false; orientacionBloqueada.value = false }
            )
        } else {
            if (editingSaleSyncId.value != null) Text("Corrigiendo la venta pendiente #${editingSaleId.value}", color = primaryOrange)
            VentaCampo("Documento cliente", docCliente)
            // The typed document is turned into a search key; the dropdown lists only clients
            // whose cached search key contains it.
            val buscar = docCliente.value.dropdownSearchKey()
            UragasesDropdown(
                "Cliente",
                clienteSel?.safeString("nombre") ?: selClienteId.value,
                clientesAll.value.filter { LocalSearchMemoryCache.searchKey("clientes", LocalDb.getConfigVersion("clientes"), clientesAll.value, it).contains(buscar) },
                { "${it.safeString("nombre")} (${it.safeString("identificacion")})" }
            ) {
                // Choosing a client also puts their identificacion in the document field, so the
                // search key then matches that client.
                selClienteId.value = it.safeString("id_cliente")
                selectedClientJson.value = it.toString()
                docCliente.value = it.safeString("identificacion")
            }
            OutlinedButton(onClick = { showNuevoCliente.value = !showNuevoCliente.value }) { Text("Nuevo cliente") }
            if (showNuevoCliente.value) {
                VentaCampo("Nombre", nuevoNombre)
                VentaCampo("Apodo", nuevoApodo)
                VentaCampo("Identificación", nuevoIdentificacion)
                VentaCampo("Teléfono", nuevoTelefono)
                VentaCampo("WhatsApp", nuevoWhatsapp)
                VentaCampo("Correo", nuevoCorreo)
                UragasesDropdown("Municipio", nuevoMunicipio.value, municipiosUraba, IdentityLabel) { nuevoMunicipio.value = it }
                VentaCampo("Vereda", nuevoVereda)
                VentaCampo("Dirección", nuevoDireccion)
                VentaCampo("Límite de crédito", nuevoLimiteCredito, money = true)
                VentaCampo("Precio especial", nuevoPrecioEspecial, money = true)
                // The new client gets a locally generated id and the sale's bodega. The municipio
                // is written under four keys, and money fields are parsed from their digit text.
                Button(onClick = {
                    val municipio = normalizeTextForSave("municipio", nuevoMunicipio.value)
                    val payload = JSONObject()
                        .put("id_cliente", generateId().toString())
                        .put("id_bodega", bodegaVenta)
                        .put("identificacion", nuevoIdentificacion.value.trim())
                        .put("nombre", normalizeTextForSave("nombre", nuevoNombre.value))
                        .put("apodo", normalizeTextForSave("apodo", nuevoApodo.value))
                        .put("telefono", nuevoTelefono.value.trim())
                        .put("whatsapp", nuevoWhatsapp.value.trim())
                        .put("correo", nuevoCorreo.value.trim())
                        .put("municipio", municipio).put("municipio_cliente", municipio).put("cliente_municipio", municipio).put("ciudad", municipio)
                        .put("vereda", normalizeTextForSave("vereda", nuevoVereda.value))
                        .put("direccion", normalizeTextForSave("direccion", nuevoDireccion.value))
                        .put("limite_credito", parseMoneyValue(nuevoLimiteCredito.value))
                        .put("precio_especial", parseMoneyValue(nuevoPrecioEspecial.value))
                    scope.launch {
                        try {
                            // Sent, or queued as create_client (flushed before the sales); then kept locally.
                            val (cli, lista) = withContext(Dispatchers.IO) {
                                executeOrQueueAction(ctx, "create_client", payload, isOnline)
                                // The local save returns the client and the updated list, which
                                // guardarNuevoClienteSuccess puts into the form. A failure in
                                // either step goes to guardarNuevoClienteFailure.
                                guardarClienteYListaLocal(ctx, payload)
                            }
                            guardarNuevoClienteSuccess(
                                lista, cli, clientesAll, selClienteId, selectedClientJson, docCliente, showNuevoCliente, status,
                                nuevoNombre, nuevoApodo, nuevoIdentificacion, nuevoTelefono, nuevoWhatsapp, nuevoCorreo, nuevoMunicipio,
                                nuevoVereda, nuevoDireccion, nuevoLimiteCredito, nuevoPrecioEspecial
                            )
                        } catch (e: Exception) {
                            guardarNuevoClienteFailure(e, error)
                        }
                    }
                }) { Text("Guardar cliente") }
            }

            // One block per product line, labeled from 1. Dropdowns write the ids into the line
            // arrays.
            pres.indices.forEach { i ->
                val n = i + 1
                Text("Producto $n", fontWeight = FontWeight.Bold, color = textColor)
                UragasesDropdown("Presentación $n", presentaciones.value.firstOrNull { it.safeString("id_presentacion") == pres[i] }?.presentacionLabel().orEmpty(), presentaciones.value, PresentacionLabel) {
                    detallePresIds.value = jsonLineSet(detallePresIds.value, i, it.safeString("id_presentacion"))
                    // After a change of presentación or marca, the zone price for the new pair
                    // replaces the line price if one exists. A hand-typed price is overwritten
                    // this way.
                    ponerPrecio(i)
                }
                UragasesDropdown("Marca $n", marcas.value.firstOrNull { it.safeString("id_marca") == marcasLinea.getOrElse(i) { "" } }?.marcaLabel().orEmpty(), marcas.value, MarcaLabel) {
                    detalleMarcaIds.value = jsonLineSet(detalleMarcaIds.value, i, it.safeString("id_marca"))
                    ponerPrecio(i)
                }
                VentaCampo("Cantidad $n", cantidades.getOrElse(i) { "" }) { detalleCantidades.value = jsonLineSet(detalleCantidades.value, i, it.filter(Char::isDigit)) }
                VentaCampo("Precio $n", preciosLinea.getOrElse(i) { "" }, money = true) { detallePrecios.value = jsonLineSet(detallePrecios.value, i, it) }
                OutlinedButton(onClick = {
                    detalleRecibidosVisiblesJson.value = jsonLineSet(detalleRecibidosVisiblesJson.value, i, if (visibles.getOrElse(i) { "" } == "1") "" else "1")
                }) { Text("Vacíos recibidos $n") }
                if (visibles.getOrElse(i) { "" } == "1") {
                    LineaVacios("recibida $n", i, detalleRecibidosPresIds, detalleRecibidosMarcaIds, detalleRecibidosCantidades, presentaciones.value, marcas.value)
                }
            }
            // Writes "" at index pres.size, one past the last line, in all four product arrays so
            // they stay the same length.
            OutlinedButton(onClick = {
                listOf(detallePresIds, detalleMarcaIds, detalleCantidades, detallePrecios).forEach { it.value = jsonLineSet(it.value, pres.size, "") }
            }) { Text("Agregar producto") }

            OutlinedButton(onClick = { showVaciosExtra.value = !showVaciosExtra.value }) { Text("Vacíos adicionales") }
            if (showVaciosExtra.value) {
                extraPres.indices.forEach { i ->
                    LineaVacios("vacío ${i + 1}", i, vaciosExtraPresIds, vaciosExtraMarcaIds, vaciosExtraCantidades, presentaciones.value, marcas.value)
                }
                // Adds an extra-empties line the same way, across its three parallel arrays.
                OutlinedButton(onClick = {
                    listOf(vaciosExtraPresIds, vaciosExtraMarcaIds, vaciosExtraCantidades).forEach { it.value = jsonLineSet(it.value, extraPres.size, "") }
                }) { Text("Agregar vacío") }
            }

            // The total is the sum of quantity times price per line, with a missing value counting
            // as empty. For example, quantities "2" and "1" at 45000 and 30000 give 120000.
            val total = pres.indices.sumOf { cantidades.getOrElse(it) { "" }.toSafeInt() * parseMoneyValue(preciosLinea.getOrElse(it) { "" }) }
            Text("Total: ${formatCOP(total)}", fontWeight = FontWeight.Bold, color = textColor)
            TipoPagoSelector(tipoPago)
            VentaCampo("Monto pagado", montoPagadoManual, money = true)
            // Cuota fields appear only for CREDITO, but their values remain in state after
            // switching back to CONTADO.
            if (tipoPago.value == "CREDITO") CuotasCampos(numeroCuotas, fechasCuotasStr)
            Button(onClick = {
                try {
                    // A trial build with sale id 0 and no signature validates the form. Any
                    // exception it throws stops the pad from opening and becomes the shown error.
                    armarPayload(0, "")
                    error.value = ""
                    showSignature.value = true
                    orientacionBloqueada.value = true
                } catch (e: Exception) {
                    error.value = e.message ?: e.javaClass.simpleName
                }
            }, enabled = !guardandoFirma.value, modifier = Modifier.fillMaxWidth()) { Text("Firmar y guardar") }

            Text("Ventas pendientes (${pending.value.size})", fontWeight = FontWeight.Bold, color = primaryOrange)
            // Runs FlushPendingAction with the revision counter, so the pending list can be
            // reloaded after the flush.
            Button(onClick = { scope.launch { FlushPendingAction(ctx, pendingSalesRevision, status, error)() } }) { Text("Sincronizar") }
            pending.value.forEach { item ->
                key(item.optString("id")) {
                    val p = item.optJSONObject("payload") ?: JSONObject()
                    // The client is shown by name when found in the loaded clients, else by raw
                    // id.
                    val cliente = clientesAll.value.firstOrNull { it.safeString("id_cliente") == p.safeString("id_cliente") }?.safeString("nombre") ?: p.safeString("id_cliente")
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(8.dp)) {
                            Text("Venta #${p.safeString("id_venta")} · $cliente · ${formatCOP(p.optDouble("total", 0.0))} · ${p.safeString("tipo_pago")}")
                            if (item.optString("last_error").isNotBlank()) Text(item.optString("last_error"), color = Color.Red)
                            // Only entries flagged needs_correction offer CORREGIR.
                            if (item.optBoolean("needs_correction", false)) {
                                OutlinedButton(onClick = { corregir(item) }) { Text("CORREGIR") }
                            }
                        }
                    }
                }
            }
        }
    }
}
