/*
 * Builds the cartera directa screen from a local snapshot. When online, it then saves fresh server
 * pages of cartera, abonos, ventas and pedidos pendientes, refreshes the server overview and
 * reloads the snapshot. Two effects drive loading: one keyed on the refresh counter and
 * connectivity for the whole screen, and one keyed on the selected credit for its cuotas. Derived
 * lists and indexes are remembered from the snapshot and the client filter. Payments, date changes
 * and ajuste edits run in coroutines that bump refresh or reset the selection through the states
 * passed to them.
 */
package com.dalbedex.uragases

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Cuotas shown per page in the selected credit's card.
 */
private const val CUOTAS_POR_PAGINA = 6
/**
 * The first entry is the default payment method.
 */
private val metodosPagoCartera = listOf("EFECTIVO", "TRANSFERENCIA", "AJUSTES A FAVOR")

/** The overview the server computes for the bodega (0 = the whole company). */
private suspend fun cargarCarteraOverview(user: SessionUser, overviewScopeBodega: Int): JSONObject =
    ServerApi.get("cartera_overview", userScopedParams(user, mapOf("id_bodega" to overviewScopeBodega.toString())))

/** The first server page of a table (q narrows it), for the local page savers. */
private suspend fun cargarPaginaCartera(user: SessionUser, table: String, q: String = ""): List<JSONObject> =
    ServerApi.get(
        "list",
        userScopedParams(user, mapOf("table" to table, "q" to q, "page" to "1", "per_page" to "1000", "exclude_bodega" to "413787540"))
    ).optJSONArray("rows")?.toObjectList().orEmpty()

/**
 * Cartera directa: the overview figures, the active credits (by client), the selected credit's
 * cuotas with their due dates and the signed payment, a payment on the credit, and the AJUSTES A
 * FAVOR with edit and delete. Local data first; when online, the server's pages and overview.
 */
@Composable
fun CarteraScreen(user: SessionUser, isOnline: Boolean) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Credit whose detail card is open; null hides it.
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    // Counter that actions increment to rerun the main load effect.
    val refresh = remember { mutableStateOf(0) }
    val status = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // Id of the cuota a payment or date change applies to; "" means none.
    val cuotaSeleccionadaId = remember { mutableStateOf("") }
    val monto = remember { mutableStateOf("") }
    val metodo = remember { mutableStateOf(metodosPagoCartera.first()) }
    val ajusteEditando = remember { mutableStateOf<JSONObject?>(null) }
    // Text of the new ajuste amount while an ajuste is being edited.
    val ajusteMontoEdicion = remember { mutableStateOf("") }
    val ajusteEliminando = remember { mutableStateOf<JSONObject?>(null) }
    // Edited due dates as JSON-array text, starting as an empty array.
    val cuotasFechasEditadasJson = remember { mutableStateOf("[]") }
    // One-based page of the selected credit's cuotas.
    val selectedCuotasPage = remember { mutableStateOf(1) }
    // False means the cuota effect below still has to run for the current selection.
    val selectedCuotasLoaded = remember { mutableStateOf(false) }
    // Abonos live in their own state, refilled from every snapshot, because the scoped rows and
    // the ajuste list read them from here.
    val abonosState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val snapshot = remember { mutableStateOf<CarteraLocalSnapshot?>(null) }
    val overview = remember { mutableStateOf<JSONObject?>(null) }
    val clienteFiltro = remember { mutableStateOf("") }
    // A plain map, not state: writing it does not recompose, and it only supplies names on the
    // next redraw.
    val remoteClientNamesById = remember { LinkedHashMap<String, String>() }
    // Admins, and users with a "crear" action on cartera in any letter case, see the payment form.
    val puedeRegistrarPago = isAdminUser(user) || user.permisosAcciones["cartera"].orEmpty().any { it.equals("crear", true) }
    // Company-wide users use bodega 0; the value is recomputed only when the user changes.
    val overviewScopeBodega = remember(user) { if (user.canSeeWholeCompany()) 0 else effectiveUserBodegaId(ctx, user) }

    // Runs on first composition, whenever refresh is bumped and whenever connectivity changes; a
    // new key cancels the running load.
    LaunchedEffect(refresh.value, isOnline) {
        suspend fun recargarLocal() {
            val local = withContext(Dispatchers.IO) { loadCarteraSnapshot(ctx, user) }
            snapshot.value = local
            abonosState.value = local.abonos
        }
        // Local data is shown first, so the screen works offline.
        recargarLocal()
        // The last saved overview is shown until the server answers.
        overview.value = withContext(Dispatchers.IO) { cachedCarteraOverview(ctx, user, overviewScopeBodega) }?.data
        if (!isOnline) return@LaunchedEffect
        try {
            val carteraServidor = withContext(Dispatchers.IO) {
                // The four pages are fetched and saved one after the other on IO; a failure in any
                // of them skips the rest and the overview.
                cargarPaginaCartera(user, "cartera").also { saveCartera(ctx, it) }.also {
                    saveAbonos(ctx, cargarPaginaCartera(user, "abonos"))
                    saveVentas(ctx, cargarPaginaCartera(user, "ventas"))
                    savePedidosPendientes(ctx, cargarPaginaCartera(user, "pedidos_pendientes"))
                }
            }
            // Server names fill the lookup for clients missing from the local client table.
            carteraServidor.forEach { row ->
                safeString(row, "cliente_nombre").takeIf { it.isNotBlank() }?.let { remoteClientNamesById[safeString(row, "id_cliente")] = it }
            }
            val confirmedOverview = withContext(Dispatchers.IO) { cargarCarteraOverview(user, overviewScopeBodega) }
            // A response with actor_valid false is neither saved nor shown; a missing flag counts
            // as valid.
            if (confirmedOverview.optBoolean("actor_valid", true)) {
                // The overview is saved under the server's date, falling back to today's local
                // date when server_time is blank.
                val serverDay = safeString(confirmedOverview, "server_time").take(10).ifBlank { todayDateOnly() }
                withContext(Dispatchers.IO) { saveOverviewSnapshot(ctx, user, overviewScopeBodega, serverDay, confirmedOverview) }
                overview.value = confirmedOverview
            }
            // Reloaded so the pages just saved appear on screen.
            recargarLocal()
        } catch (e: Exception) {
            // Cancellation is rethrown so the effect stops, instead of being reported as a load
            // error.
            if (e is CancellationException) throw e
            status.value = "Mostrando datos locales: ${e.message}"
        }
    }

    // The selected credit's cuotas come from the server once per selection (CUOTAS resets the flag).
    val selectedId = selected.value?.let { safeString(it, "id_cartera") }.orEmpty()
    // Reruns when another credit is chosen or the loaded flag is cleared.
    LaunchedEffect(selectedId, selectedCuotasLoaded.value) {
        val c = selected.value ?: return@LaunchedEffect
        if (selectedCuotasLoaded.value) return@LaunchedEffect
        // A cuota chosen in another credit must not carry over.
        cuotaSeleccionadaId.value = ""
        if (isOnline) {
            try {
                snapshot.value = withContext(Dispatchers.IO) {
                    // The selected id is sent as the search text. Only cuotas of this credit,
                    // matched by id_cartera or by its sale's id_venta, are saved.
                    saveCarteraCuotas(ctx, cargarPaginaCartera(user, "cartera_cuotas", selectedId).filter {
                        safeString(it, "id_cartera") == selectedId || safeString(it, "id_venta") == safeString(c, "id_venta")
                    })
                    loadCarteraSnapshot(ctx, user)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                status.value = "Cuotas locales: ${e.message}"
            }
        }
        // Set even offline or after an error, so "Cargando cuotas" disappears and no retry happens
        // until the flag is cleared.
        selectedCuotasLoaded.value = true
    }

    val snap = snapshot.value
    // These indexes are rebuilt only when the snapshot changes.
    val clientesById = remember(snap) { snap?.clientes.orEmpty().associateBy { safeString(it, "id_cliente") } }
    val ventasById = remember(snap) { snap?.ventas.orEmpty().associateBy { safeString(it, "id_venta") } }
    val cuotasByCartera = remember(snap) { snap?.cuotas.orEmpty().groupBy { safeString(it, "id_cartera") } }
    val cuotasByVenta = remember(snap) { snap?.cuotas.orEmpty().groupBy { safeString(it, "id_venta") } }
    // Null until the first snapshot arrives; narrowed to the overview bodega.
    val scoped = remember(snap, abonosState.value) { snap?.let { carteraScopedRows(it, abonosState.value, overviewScopeBodega) } }
    // todayDateOnly is read only when scoped or the filter changes.
    val derived = remember(scoped, clienteFiltro.value) {
        scoped?.let { carteraDerivedRows(it, cuotasByCartera, cuotasByVenta, ventasById, clienteFiltro.value, user, todayDateOnly()) }
    }
    // Local client rows are tried first, then names learned from the server.
    fun nombreCliente(idCliente: String) = moduloCarteraDirectaClienteNombre(clientesById, remoteClientNamesById, idCliente)
    fun dinero(row: JSONObject, key: String) = formatCOP(parseMoneyValue(safeString(row, key)))

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Cartera directa", color = corporateGreen, fontWeight = FontWeight.Bold, fontSize = 20.sp)
        if (status.value.isNotBlank()) Text(status.value, color = corporateGreen)
        if (error.value.isNotBlank()) Text(error.value, color = Color.Red)
        // Nothing below is drawn until a snapshot exists.
        if (scoped == null || derived == null) {
            Text("Cargando cartera...")
            return@Column
        }

        // Server (or last saved) overview; the local figures stand in for missing keys.
        val o = overview.value
        // The server's value is used when the overview has the key, else the local figure. Without
        // "vencidos", for example, the card shows the sum of saldo_restante over derived.vencidos.
        fun cifra(key: String, local: Double) = o?.takeIf { it.has(key) }?.optDouble(key, local) ?: local
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Créditos activos: ${cifra("creditos_activos", derived.activosFiltrados.size.toDouble()).toInt()}", color = textColor, fontWeight = FontWeight.Bold)
                Text("Deuda activa: ${formatCOP(cifra("deuda_activa", derived.totalDeuda))}", color = primaryOrange, fontWeight = FontWeight.Bold)
                // Without server values, the count and the sum of saldo_cuota over today's local
                // cuotas are shown.
                Text("Cuotas de hoy: ${cifra("cuotas_hoy", derived.cuotasHoy.size.toDouble()).toInt()} por ${formatCOP(cifra("valor_cuotas_hoy", derived.cuotasHoy.sumOf { parseMoneyValue(safeString(it.second, "saldo_cuota")) }))}")
                Text("Recaudos hoy: ${formatCOP(cifra("recaudos_hoy", derived.cobrosHoy))}")
                Text("Ventas contado/mixto hoy: ${formatCOP(cifra("ventas_contado_mixto_hoy", derived.ventasContadoMixtoHoy))} | Crédito hoy: ${formatCOP(cifra("ventas_credito_hoy", derived.ventasCreditoHoy))}")
                fun saldo(creditos: List<JSONObject>) = creditos.sumOf { parseMoneyValue(safeString(it, "saldo_restante")) }
                Text("Vencidos: ${formatCOP(cifra("vencidos", saldo(derived.vencidos)))} | Más de 30 días: ${formatCOP(cifra("mas_30", saldo(derived.masDeUnMes)))}")
                Text("Sin vencer: ${formatCOP(cifra("sin_vencer", saldo(derived.porCobrar)))}")
                Text("Pedidos pendientes: ${cifra("pedidos_pendientes", derived.pedidosPendientes.toDouble()).toInt()}")
            }
        }

        // Clients of active credits and pending orders, each listed once and sorted by name.
        val clientesIds = remember(derived.activosBase, scoped.pedidos) {
            (derived.activosBase + scoped.pedidos).map { safeString(it, "id_cliente") }.filter { it.isNotBlank() }.distinct()
                .sortedWith(ClienteNombreComparator(clientesById, remoteClientNamesById))
        }
        fun etiquetaCliente(id: String) = if (id.isBlank()) "Todos los clientes" else nombreCliente(id).ifBlank { "Cliente #$id" }
        // The leading "" option stands for all clients; search compares accent-free lower-case
        // labels.
        UragasesDropdown("Filtrar por cliente", etiquetaCliente(clienteFiltro.value), listOf("") + clientesIds, ::etiquetaCliente, { etiquetaCliente(it).dropdownSearchKey() }) { clienteFiltro.value = it }
        // Client totals, purchase history and pending orders appear only when one client is
        // filtered.
        if (clienteFiltro.value.isNotBlank()) {
            Text("Crédito generado: ${formatCOP(derived.creditoGenerado)} | Recaudado: ${formatCOP(derived.totalRecaudado)}")
            Text("Vendido total: ${formatCOP(derived.vendidoTotal)} | Deuda: ${formatCOP(derived.totalDeuda)}")
            derived.comprasHistorial.forEach { v ->
                Text("Venta ${safeString(v, "id_venta")} | ${safeString(v, "fecha_venta").take(10)} | ${safeString(v, "tipo_pago")} | ${dinero(v, "total")}", fontSize = 12.sp)
            }
            derived.pedidosFiltrados.forEach { p ->
                val presentacion = snap?.presentaciones?.firstOrNull { safeString(it, "id_presentacion") == safeString(p, "id_presentacion") }?.presentacionLabel()
                val marca = snap?.marcas?.firstOrNull { safeString(it, "id_marca") == safeString(p, "id_marca") }?.marcaLabel()
                Text("Pedido #${safeString(p, "id_pedido_pen")} | ${safeString(p, "cantidad")} x ${presentacion.orEmpty()} ${marca.orEmpty()} | ${safeString(p, "fecha_solicitud").take(10)}", fontSize = 12.sp)
            }
        }

        // Edit card for the ajuste chosen in a list below.
        ajusteEditando.value?.let { ajuste ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Editar AJUSTES A FAVOR #${safeString(ajuste, "id_abono")}", fontWeight = FontWeight.Bold)
                    VentaCampo("Nuevo valor del ajuste", ajusteMontoEdicion, money = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = {
                            error.value = ""
                            scope.launch { editarAjusteFavor(ctx, isOnline, ajuste, ajusteMontoEdicion, user, status, ajusteEditando, selected, refresh, error) }
                        }, colors = ButtonDefaults.buttonColors(containerColor = primaryOrange)) { Text("GUARDAR AJUSTE") }
                        Button(onClick = { ajusteEditando.value = null }) { Text("CANCELAR EDICIÓN") }
                    }
                }
            }
        }
        // Confirmation card; deletion starts only from its confirm button.
        ajusteEliminando.value?.let { ajuste ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("¿Eliminar AJUSTES A FAVOR #${safeString(ajuste, "id_abono")} por ${dinero(ajuste, "monto")}?", fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = {
                            error.value = ""
                            scope.launch { deleteAjusteFavor(ajuste, ctx, isOnline, user, status, ajusteEliminando, selected, refresh, error) }
                        }, colors = ButtonDefaults.buttonColors(containerColor = Color.Red)) { Text("CONFIRMAR ELIMINACIÓN") }
                        Button(onClick = { ajusteEliminando.value = null }) { Text("CANCELAR ELIMINACIÓN") }
                    }
                }
            }
        }

        selected.value?.let { sel ->
            val c = scoped.carteraById[safeString(sel, "id_cartera")] ?: sel
            val idCartera = safeString(c, "id_cartera")
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Crédito #$idCartera | ${safeString(c, "cliente_nombre").ifBlank { nombreCliente(safeString(c, "id_cliente")) }}", color = corporateGreen, fontWeight = FontWeight.Bold)
                    Text("Saldo crédito: ${dinero(c, "saldo_restante")} de ${dinero(c, "total")}", color = primaryOrange, fontWeight = FontWeight.Bold)
                    if (!selectedCuotasLoaded.value) Text("Cargando cuotas...", fontSize = 12.sp)
                    val cuotas = cuotasDeCredito(c, cuotasByCartera, cuotasByVenta, ventasById)
                    // Ceiling division: 13 cuotas give (13 + 5) / 6 = 3 pages.
                    val paginas = (cuotas.size + CUOTAS_POR_PAGINA - 1) / CUOTAS_POR_PAGINA
                    // Page 2 drops the first 6 cuotas and shows the next 6.
                    cuotas.drop((selectedCuotasPage.value - 1) * CUOTAS_POR_PAGINA).take(CUOTAS_POR_PAGINA).forEach { cuota ->
                        val idCuota = safeString(cuota, "id_cuota")
                        // Clicking a cuota card makes it the target of payments and date changes.
                        Card(onClick = CuotaSeleccionadaClick(idCuota, cuotaSeleccionadaId), modifier = Modifier.fillMaxWidth()) {
                            // The content builder returns a lambda that is applied to the card's
                            // column scope.
                            ModuloCarteraDirectaCuotaContent(
                                cuota, idCuota.isNotBlank() && idCuota == cuotaSeleccionadaId.value, parseMoneyValue(safeString(cuota, "saldo_cuota")),
                                c, cuotasFechasEditadasJson, scope, user, ctx, isOnline, cuotaSeleccionadaId, status, selected, refresh, error
                            )(this)
                            // Saves the edited due date of this one cuota.
                            Button(onClick = {
                                error.value = ""
                                launchCuotaDateUpdate(scope, c, cuota, ctx, isOnline, cuotasFechasEditadasJson, user, status, selected, cuotaSeleccionadaId, refresh, error)
                            }, modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp)) { Text("GUARDAR FECHA CUOTA ${safeString(cuota, "numero_cuota")}") }
                        }
                    }
                    // Paging controls appear only with more than one page; each button is disabled
                    // at its end.
                    if (paginas > 1) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { selectedCuotasPage.value-- }, enabled = selectedCuotasPage.value > 1) { Text("Anterior") }
                        Text("Página ${selectedCuotasPage.value} de $paginas")
                        Button(onClick = { selectedCuotasPage.value++ }, enabled = selectedCuotasPage.value < paginas) { Text("Siguiente") }
                    }
                    // The payment form is drawn only for users allowed to register payments.
                    if (puedeRegistrarPago) {
                        VentaCampo("Valor del abono", monto, money = true)
                        UragasesDropdown("Método de pago", metodo.value, metodosPagoCartera, IdentityLabel) { metodo.value = it }
                        Button(onClick = {
                            error.value = ""
                            scope.launch { registrarPagoCartera(ctx, isOnline, c, user, cuotaSeleccionadaId, monto, metodo, status, selected, refresh, error) }
                        }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = corporateGreen)) { Text("REGISTRAR ABONO") }
                    }
                    // This credit's ajustes a favor, taken from the abonos state.
                    abonosFavorPorCartera(abonosState, idCartera).forEach { ajuste ->
                        Card(Modifier.fillMaxWidth()) { AjusteCardContent(ajuste, puedeRegistrarPago, ajusteMontoEdicion, ajusteEditando, ajusteEliminando) }
                    }
                    // Only the selection is cleared here.
                    Button(onClick = { selected.value = null }) { Text("CERRAR CRÉDITO") }
                }
            }
        }

        if (derived.cuotasHoy.isNotEmpty()) Text("Cuotas que vencen hoy", color = textColor, fontWeight = FontWeight.Bold)
        // Each entry pairs a credit with one of its cuotas due today.
        derived.cuotasHoy.forEach { (c, cuota) ->
            Text("${nombreCliente(safeString(c, "id_cliente")).ifBlank { safeString(c, "cliente_nombre") }} | Crédito #${safeString(c, "id_cartera")} | Cuota ${safeString(cuota, "numero_cuota")}: ${dinero(cuota, "saldo_cuota")}", fontSize = 12.sp)
        }

        Text("Créditos activos (${derived.activosFiltrados.size})", color = textColor, fontWeight = FontWeight.Bold)
        // One card per active credit that passes the client filter.
        derived.activosFiltrados.forEach { c ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The name comes from the credit row, then from the client lookups, then a
                    // placeholder.
                    Text(safeString(c, "cliente_nombre").ifBlank { nombreCliente(safeString(c, "id_cliente")) }.ifBlank { "Cliente no identificado" }, color = textColor, fontWeight = FontWeight.Bold)
                    Text("Crédito #${safeString(c, "id_cartera")} | Vence: ${safeString(c, "fecha_vencimiento").take(10)}", color = Color.DarkGray, fontSize = 12.sp)
                    Text("Saldo crédito: ${dinero(c, "saldo_restante")} de ${dinero(c, "total")}", color = primaryOrange, fontWeight = FontWeight.Bold)
                    Button(
                        onClick = remember(c) { ModuloCarteraDirectaCuotasClick(c, selected, selectedCuotasPage, selectedCuotasLoaded) },
                        colors = ButtonDefaults.buttonColors(containerColor = corporateGreen)
                    ) { Text("VER CUOTAS") }
                }
            }
        }

        Text("AJUSTES A FAVOR (${derived.ajustesFavor.size})", color = textColor, fontWeight = FontWeight.Bold)
        // An ajuste whose credit is not among the scoped credits is skipped.
        derived.ajustesFavor.forEach { ajuste ->
            scoped.carteraById[safeString(ajuste, "id_cartera")]?.let { credito ->
                Card(Modifier.fillMaxWidth()) {
                    ModuloCarteraDirectaCardContent(
                        credito, ajuste, clientesById, remoteClientNamesById, selectedCuotasPage, puedeRegistrarPago,
                        ajusteMontoEdicion, selected, selectedCuotasLoaded, ajusteEditando, ajusteEliminando
                    )(this)
                }
            }
        }
    }
}
