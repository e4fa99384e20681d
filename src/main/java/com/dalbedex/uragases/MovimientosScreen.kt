/*
 * Builds the inventory movements screen. It has a form for a new or edited movement, the list of
 * pending loans, and a paged list of registered movements grouped by operation. MovimientosScreen
 * holds all form and list state and passes it to cargarMovimientos, cargarPrestamosPendientes,
 * MovimientosSaveAction and eliminarGrupoMovimiento, which fill or change it. The allowed types
 * come from tipoMovimientoPermitidoParaUsuario. Lines are edited with MoveLinesEditor, checked
 * with validateInventoryMoveLines and sent through inventoryMoveLinesToJSONArray. When no server
 * page has been loaded, the list is built from local rows by gruposLocales, which groups lines by
 * grupo_operacion (or codigo_operacion when that is blank) and applies the type, bodega and text
 * filters.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** The movement types the app knows, in menu order. */
val TIPOS_MOVIMIENTO = listOf("TRASLADO", "PRESTAR", "REGRESAR PRESTADOS", "DEVOLUCION", "CAMBIO", "SURTIDO")

/** A cambio's "estado que sale a estado que entra". */
private val TIPOS_CAMBIO = listOf("Lleno a Vacio", "Vacio a Lleno", "Lleno a Lleno", "Vacio a Vacio")

/** An admin may register any type; anyone else needs the "crear" permission on movimientos and a bodega of their own. */
fun tipoMovimientoPermitidoParaUsuario(context: Context, user: SessionUser, tipo: String): Boolean =
    tipo in TIPOS_MOVIMIENTO && (isAdminUser(user) ||
        (!isClienteUser(user) && "crear" in user.permisosAcciones["movimientos"].orEmpty() && effectiveUserBodegaId(context, user) > 0))

/** Throws, with label in the message, when the list is empty or a line lacks presentación, marca or a quantity. */
fun validateInventoryMoveLines(lines: List<InventoryMoveLine>, label: String) {
    // An empty list fails at once, before any line is checked.
    if (lines.isEmpty()) throw Exception("Agregue $label.")
    // The first failing line stops the check, so the message only describes that one line.
    lines.forEach { line ->
        if (line.idPresentacion.isBlank() || line.idMarca.isBlank()) throw Exception("Seleccione presentación y marca en $label.")
        // Zero fails here as well as negative quantities.
        if (line.cantidad.toSafeInt() <= 0) throw Exception("La cantidad debe ser mayor a cero en $label.")
    }
}

/** Lines with a quantity, each with its own estado or, when it has none, the given one. */
fun inventoryMoveLinesToJSONArray(lines: List<InventoryMoveLine>, estado: String): JSONArray =
    JSONArray(lines.filter { it.cantidad.toSafeInt() > 0 }.map { line ->
        JSONObject()
            .put("id_presentacion", line.idPresentacion.toSafeInt())
            .put("id_marca", line.idMarca.toSafeInt())
            .put("cantidad", line.cantidad.toSafeInt())
            .put("estado_cilindro", line.estadoCilindro.ifBlank { estado })
    })

/** A REGRESAR PRESTADOS movement for one loan: the cylinders go back from the borrower to the lending bodega. */
fun pendingLoanReturnPayload(user: SessionUser, grupo: JSONObject, llenas: List<InventoryMoveLine>, vacias: List<InventoryMoveLine>, modo: String): JSONObject =
    JSONObject().apply {
        // The loan's group goes in grupo_prestamo, linking this return to the original loan.
        put("tipo_movimiento", "REGRESAR PRESTADOS")
        put("modo", modo)
        put("grupo_prestamo", safeString(grupo, "grupo_operacion"))
        put("id_usuario", user.id)
        // Origin and destination are swapped from the loan. For example, a loan from bodega 5 to
        // bodega 9 gives a return with origin 9 and destination 5.
        put("id_bodega_origen", safeString(grupo, "id_bodega_destino").toSafeInt())
        put("id_bodega_destino", safeString(grupo, "id_bodega_origen").toSafeInt())
        put("prestamo_destino_tipo", safeString(grupo, "prestamo_destino_tipo"))
        put("id_cliente_pv", safeString(grupo, "id_cliente_pv"))
        // Full lines default to "Lleno" and empty lines to "Vacio" when a line has no estado of
        // its own. Lines with quantity 0 are left out.
        put("llenas", inventoryMoveLinesToJSONArray(llenas, "Lleno"))
        put("vacias", inventoryMoveLinesToJSONArray(vacias, "Vacio"))
        // "lineas" is built again from the llenas lines with the same default estado.
        put("lineas", inventoryMoveLinesToJSONArray(llenas, "Lleno"))
        // The current user's id, role and bodega are added to the body. The login is added only
        // when it is not blank.
        put("current_user_id", user.id)
        put("current_id_rol", user.idRol)
        put("current_nombre_rol", user.nombreRol)
        put("current_id_bodega", user.idBodega)
        if (user.username.isNotBlank()) put("current_user_login", user.username)
    }

/** An empty form: the first allowed type, the user's own bodega as origin when limited to it, one blank llenas line. */
fun resetMovimientoForm(
    tiposMovimientoPermitidos: List<String>,
    user: SessionUser,
    userBodegaMovimiento: Int,
    editingCodigo: MutableState<String>,
    tipo: MutableState<String>,
    tipoCambioPresentacion: MutableState<String>,
    origenId: MutableState<String>,
    destinoId: MutableState<String>,
    prestamoDestinoTipo: MutableState<String>,
    prestamoClienteId: MutableState<String>,
    prestamoGrupoSeleccionadoKey: MutableState<String>,
    llenas: MutableState<List<InventoryMoveLine>>,
    vacias: MutableState<List<InventoryMoveLine>>,
    selectedGroup: MutableState<JSONObject?>
) {
    // A blank editing code means the next save creates a new movement.
    editingCodigo.value = ""
    // If the user may register no type, tipo becomes an empty string.
    tipo.value = tiposMovimientoPermitidos.firstOrNull().orEmpty()
    // The cambio type defaults to the first entry, "Lleno a Vacio".
    tipoCambioPresentacion.value = TIPOS_CAMBIO.first()
    // The origin is preset only for users who cannot see the whole company and have a bodega (id
    // above 0). Everyone else starts with no origin.
    origenId.value = if (!user.canSeeWholeCompany() && userBodegaMovimiento > 0) userBodegaMovimiento.toString() else ""
    destinoId.value = ""
    prestamoDestinoTipo.value = "BODEGA"
    prestamoClienteId.value = ""
    prestamoGrupoSeleccionadoKey.value = ""
    // One blank full line is added so the editor always shows a row to fill in.
    llenas.value = listOf(InventoryMoveLine())
    vacias.value = emptyList()
    selectedGroup.value = null
}

/**
 * When the id is not in the list, for example before the list has loaded, the raw id is returned.
 */
private fun nombreEn(rows: List<JSONObject>, idField: String, id: String, label: (JSONObject) -> String): String =
    rows.firstOrNull { safeString(it, idField) == id }?.let(label) ?: id

/** The local movements (limited cache) grouped by operation, shaped like the server's groups, with the list filters applied. */
private fun gruposLocales(rows: List<JSONObject>, search: String, tipo: String, bodega: String): List<JSONObject> =
    rows.groupBy { safeString(it, "grupo_operacion").ifBlank { safeString(it, "codigo_operacion") } }.map { (grupo, lineas) ->
        JSONObject(lineas.first().toString()).put("grupo_operacion", grupo)
            .put("total_cantidad", lineas.sumOf { safeString(it, "cantidad").toSafeInt() }).put("lineas", JSONArray(lineas))
    }.filter { g ->
        (tipo.isBlank() || safeString(g, "tipo_movimiento").equals(tipo, true)) &&
            (bodega.isBlank() || safeString(g, "id_bodega_origen") == bodega || safeString(g, "id_bodega_destino") == bodega) &&
            (search.isBlank() || listOf("grupo_operacion", "codigo_operacion", "tipo_movimiento", "fecha").any { safeString(g, it).contains(search.trim(), true) })
    }

@Composable
fun MovimientosScreen(user: SessionUser, isOnline: Boolean) {
    // These states are remembered without keys, so they survive recomposition but not leaving the
    // screen.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val tipo = remember { mutableStateOf("") }
    val tipoCambioPresentacion = remember { mutableStateOf("") }
    val origenId = remember { mutableStateOf("") }
    val destinoId = remember { mutableStateOf("") }
    val prestamoDestinoTipo = remember { mutableStateOf("BODEGA") }
    val prestamoClienteId = remember { mutableStateOf("") }
    val prestamoGrupoSeleccionadoKey = remember { mutableStateOf("") }
    val editingCodigo = remember { mutableStateOf("") }
    val llenas = remember { mutableStateOf(listOf<InventoryMoveLine>()) }
    val vacias = remember { mutableStateOf(listOf<InventoryMoveLine>()) }
    val selectedGroup = remember { mutableStateOf<JSONObject?>(null) }
    val prestamosPendientes = remember { mutableStateOf(listOf<JSONObject>()) }
    val loadingPrestamos = remember { mutableStateOf(false) }
    val regresandoTodos = remember { mutableStateOf(false) }
    val operationInProgress = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val page = remember { mutableStateOf(1) }
    val bodegas = remember { mutableStateOf(listOf<JSONObject>()) }
    val presentaciones = remember { mutableStateOf(listOf<JSONObject>()) }
    val marcas = remember { mutableStateOf(listOf<JSONObject>()) }
    val rows = remember { mutableStateOf(listOf<JSONObject>()) }
    val clientes = remember { mutableStateOf(listOf<JSONObject>()) }
    val serverGroups = remember { mutableStateOf(listOf<JSONObject>()) }
    val serverPageLoaded = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    val tipoFiltro = remember { mutableStateOf("") }
    val bodegaFiltro = remember { mutableStateOf("") }
    val serverTotal = remember { mutableStateOf(0) }
    val serverPages = remember { mutableStateOf(1) }
    val status = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }

    // The user's bodega and the allowed types are computed once for each user, not on every
    // recomposition.
    val userBodegaMovimiento = remember(user) { effectiveUserBodegaId(ctx, user) }
    val tiposMovimientoPermitidos = remember(user) { TIPOS_MOVIMIENTO.filter { tipoMovimientoPermitidoParaUsuario(ctx, user, it) } }
    val tipoTraslado = tipo.value == "TRASLADO"
    val tipoPrestar = tipo.value == "PRESTAR"
    val tipoRegresarPrestados = tipo.value == "REGRESAR PRESTADOS"
    val tipoDevolucion = tipo.value == "DEVOLUCION"
    val tipoCambio = tipo.value == "CAMBIO"
    val tipoSurtido = tipo.value == "SURTIDO"
    val prestamoACliente = tipoPrestar && prestamoDestinoTipo.value.equals("CLIENTE", true)
    // The bodega with id 413787540 is left out of the origin, destination and filter choices.
    val bodegasOperativas = bodegas.value.filter { safeString(it, "id_bodega") != "413787540" }
    // The destination list leaves out the chosen origin, so a bodega can never be sent to itself.
    val destinos = bodegasOperativas.filter { safeString(it, "id_bodega") != origenId.value }
    // Totals add each line's quantity as read by toSafeInt.
    val totalLlenas = llenas.value.sumOf { it.cantidad.toSafeInt() }
    val totalVacias = vacias.value.sumOf { it.cantidad.toSafeInt() }
    // The pending loan being returned is the one whose group equals the selected key. Without a
    // selection it is null.
    val selectedPendingLoanGroup = prestamosPendientes.value.firstOrNull { safeString(it, "grupo_operacion") == prestamoGrupoSeleccionadoKey.value }
    // The cambio text is split at " a ". For example, "Vacio a Lleno" gives salida "Vacio" and
    // entrada "Lleno".
    val cambioEstadoSalida = tipoCambioPresentacion.value.substringBefore(" a ")
    val cambioEstadoEntrada = tipoCambioPresentacion.value.substringAfter(" a ")

    // recargar passes all list and filter state to cargarMovimientos together with the target
    // page. That function updates page and the other holders.
    fun recargar(targetPage: Int) = cargarMovimientos(scope, page, loading, error, status, isOnline, user, ctx, bodegas, presentaciones, marcas, rows, userBodegaMovimiento, clientes, origenId, serverGroups, serverPageLoaded, search, tipoFiltro, bodegaFiltro, serverTotal, serverPages, targetPage)
    // Pending loans are loaded with an optional search text, empty by default.
    fun recargarPrestamos(busqueda: String = "") = cargarPrestamosPendientes(isOnline, scope, loadingPrestamos, status, user, ctx, prestamosPendientes, error, busqueda)
    fun resetForm() = resetMovimientoForm(tiposMovimientoPermitidos, user, userBodegaMovimiento, editingCodigo, tipo, tipoCambioPresentacion, origenId, destinoId, prestamoDestinoTipo, prestamoClienteId, prestamoGrupoSeleccionadoKey, llenas, vacias, selectedGroup)
    fun bodegaNombre(id: String) = nombreEn(bodegas.value, "id_bodega", id, ::bodegaLabel)
    fun presentacionNombre(id: String) = nombreEn(presentaciones.value, "id_presentacion", id) { it.presentacionLabel() }
    fun marcaNombre(id: String) = nombreEn(marcas.value, "id_marca", id) { it.marcaLabel() }
    fun clienteNombre(id: String) = nombreEn(clientes.value, "id_cliente", id) { safeString(it, "nombre") }

    // The form is reset once on first composition, which sets tipo to the first allowed type.
    LaunchedEffect(Unit) { resetForm() }
    // The movements and the pending loans reload on first display and on every change in
    // connectivity.
    LaunchedEffect(isOnline) {
        recargar(page.value)
        recargarPrestamos()
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Movimientos de inventario", style = MaterialTheme.typography.titleLarge, color = corporateGreen)
        if (status.value.isNotBlank()) Text(status.value, color = corporateGreen)
        if (error.value.isNotBlank()) Text(error.value, color = Color.Red)

        Text(if (editingCodigo.value.isBlank()) "Nuevo movimiento" else "Editando movimiento ${editingCodigo.value}", style = MaterialTheme.typography.titleMedium)
        // Only the allowed types are offered.
        UragasesDropdown("Tipo de movimiento", tipo.value, tiposMovimientoPermitidos, { it }) { tipo.value = it }
        // REGRESAR PRESTADOS hides origin and destination. The loan is picked with a loan card's
        // button further down.
        if (tipoRegresarPrestados) {
            Text(selectedPendingLoanGroup?.let { "Préstamo a regresar: ${safeString(it, "codigo_operacion").ifBlank { safeString(it, "grupo_operacion") }}" }
                ?: "Elija abajo el préstamo pendiente con \"Regresar parcialmente\".")
        } else {
            UragasesDropdown("Bodega origen", bodegaNombre(origenId.value), bodegasOperativas, ::bodegaLabel) { origenId.value = safeString(it, "id_bodega") }
            if (tipoPrestar) UragasesDropdown("Prestar a", prestamoDestinoTipo.value, listOf("BODEGA", "CLIENTE"), { it }) { prestamoDestinoTipo.value = it }
            // A loan to a client asks for a client instead of a destination bodega. A DEVOLUCION
            // by a user with their own bodega shows no destination at all.
            if (prestamoACliente) {
                UragasesDropdown("Cliente del préstamo", clienteNombre(prestamoClienteId.value), clientes.value, { safeString(it, "nombre") }) { prestamoClienteId.value = safeString(it, "id_cliente") }
            } else if (!(tipoDevolucion && user.idBodega > 0)) {
                UragasesDropdown("Bodega destino", bodegaNombre(destinoId.value), destinos, ::bodegaLabel) { destinoId.value = safeString(it, "id_bodega") }
            }
            if (tipoCambio) UragasesDropdown("Tipo de cambio", tipoCambioPresentacion.value, TIPOS_CAMBIO, { it }) { tipoCambioPresentacion.value = it }
        }
        // For CAMBIO the two editors hold the cylinders leaving and entering, instead of full and
        // empty cylinders.
        MoveLinesEditor(if (tipoCambio) "Sale" else "Llenas", llenas, presentaciones.value, marcas.value)
        MoveLinesEditor(if (tipoCambio) "Entra" else "Vacías", vacias, presentaciones.value, marcas.value)
        Text("Total llenas: $totalLlenas · Total vacías: $totalVacias")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The flag is set before the coroutine starts and disables the button, so a second tap
            // cannot start another save. MovimientosSaveAction receives the flag.
            Button(enabled = !operationInProgress.value, onClick = {
                operationInProgress.value = true
                error.value = ""
                scope.launch {
                    // The derived values (flags, totals, destinos, selected loan) are the ones
                    // from the composition that drew this button.
                    MovimientosSaveAction(
                        tipoRegresarPrestados = tipoRegresarPrestados, selectedPendingLoanGroup = selectedPendingLoanGroup, currentContext = ctx,
                        isOnline = isOnline, user = user, tipoDevolucion = tipoDevolucion, prestamoACliente = prestamoACliente, destinos = destinos,
                        tipoTraslado = tipoTraslado, totalLlenas = totalLlenas, totalVacias = totalVacias, tipoCambio = tipoCambio, tipoPrestar = tipoPrestar,
                        tipoSurtido = tipoSurtido, llenas = llenas, vacias = vacias, prestamosPendientes = prestamosPendientes, status = status,
                        tiposMovimientoPermitidos = tiposMovimientoPermitidos, userBodegaMovimiento = userBodegaMovimiento, editingCodigo = editingCodigo,
                        tipo = tipo, tipoCambioPresentacion = tipoCambioPresentacion, origenId = origenId, destinoId = destinoId,
                        prestamoDestinoTipo = prestamoDestinoTipo, prestamoClienteId = prestamoClienteId, prestamoGrupoSeleccionadoKey = prestamoGrupoSeleccionadoKey,
                        selectedGroup = selectedGroup, page = page, scope = scope, loadingPrestamos = loadingPrestamos, error = error, loading = loading,
                        bodegas = bodegas, presentaciones = presentaciones, marcas = marcas, rows = rows, clientes = clientes, serverGroups = serverGroups,
                        serverPageLoaded = serverPageLoaded, search = search, tipoFiltro = tipoFiltro, bodegaFiltro = bodegaFiltro, serverTotal = serverTotal,
                        serverPages = serverPages, cambioEstadoSalida = cambioEstadoSalida, cambioEstadoEntrada = cambioEstadoEntrada,
                        operationInProgress = operationInProgress
                    ).execute()
                }
            }) { Text(if (editingCodigo.value.isBlank()) "Guardar movimiento" else "Actualizar movimiento") }
            // Cancel appears only while editing or returning a loan. It resets the whole form.
            if (editingCodigo.value.isNotBlank() || tipoRegresarPrestados) OutlinedButton(onClick = { resetForm() }) { Text("Cancelar") }
        }

        Text("Préstamos pendientes", style = MaterialTheme.typography.titleMedium)
        if (loadingPrestamos.value) Text("Cargando préstamos…")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { recargarPrestamos() }) { Text("Actualizar préstamos") }
            Button(enabled = prestamosPendientes.value.isNotEmpty() && !regresandoTodos.value, onClick = {
                regresandoTodos.value = true
                scope.launch { regresarTodosPrestamosPendientes(ctx, user, isOnline, scope, prestamosPendientes, loadingPrestamos, status, error, regresandoTodos) }
            }) { Text("Regresar todos") }
        }
        // Each pending row is one line of a loan. Rows with the same grupo_operacion are drawn as
        // one card, and the header comes from the first row.
        prestamosPendientes.value.groupBy { safeString(it, "grupo_operacion") }.forEach { (grupo, refs) ->
            key(grupo) {
                val prestamo = refs.first()
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(8.dp)) {
                        Text("Préstamo ${safeString(prestamo, "codigo_operacion").ifBlank { grupo }} · ${safeString(prestamo, "fecha")}")
                        Text(
                            bodegaNombre(safeString(prestamo, "id_bodega_origen")) + " → " +
                                if (safeString(prestamo, "prestamo_destino_tipo").equals("CLIENTE", true)) "Cliente ${clienteNombre(safeString(prestamo, "id_cliente_pv"))}"
                                else bodegaNombre(safeString(prestamo, "id_bodega_destino"))
                        )
                        refs.forEach {
                            Text("${presentacionNombre(safeString(it, "id_presentacion"))} ${marcaNombre(safeString(it, "id_marca"))} (${estadoCilindroLabel(safeString(it, "estado_cilindro"))}): pendiente ${safeString(it, "cantidad_pendiente")} de ${safeString(it, "cantidad_prestada")}")
                        }
                        // resetForm runs first because it clears tipo and the selected loan. The
                        // two assignments after it would otherwise be overwritten.
                        TextButton(onClick = { resetForm(); tipo.value = "REGRESAR PRESTADOS"; prestamoGrupoSeleccionadoKey.value = grupo }) { Text("Regresar parcialmente") }
                    }
                }
            }
        }

        Text("Movimientos registrados", style = MaterialTheme.typography.titleMedium)
        // Typing here does not reload. The search is applied by the Buscar button, or by the local
        // grouping below.
        OutlinedTextField(search.value, { search.value = it }, label = { Text("Buscar movimientos") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        UragasesDropdown("Filtrar por tipo", tipoFiltro.value.ifBlank { "Todos" }, listOf("") + TIPOS_MOVIMIENTO, { it.ifBlank { "Todos" } }) { tipoFiltro.value = it; recargar(1) }
        // The null entry stands for "Todas" and clears the bodega filter.
        UragasesDropdown("Filtrar por bodega", if (bodegaFiltro.value.isBlank()) "Todas" else bodegaNombre(bodegaFiltro.value), listOf<JSONObject?>(null) + bodegasOperativas, { it?.let(::bodegaLabel) ?: "Todas" }) {
            bodegaFiltro.value = it?.let { b -> safeString(b, "id_bodega") }.orEmpty(); recargar(1)
        }
        // Online, a non-blank search also searches the pending loans.
        Button(onClick = { recargar(1); if (search.value.isNotBlank() && isOnline) recargarPrestamos(search.value) }) { Text("Buscar") }
        if (loading.value) Text("Cargando movimientos…")
        // A loaded server page is shown as returned. Otherwise the local rows are grouped and
        // filtered here.
        val grupos = if (serverPageLoaded.value) serverGroups.value else gruposLocales(rows.value, search.value, tipoFiltro.value, bodegaFiltro.value)
        grupos.forEach { g ->
            val grupo = safeString(g, "grupo_operacion")
            key(grupo) {
                val lineas = (g.optJSONArray("lineas") ?: JSONArray()).toObjectList()
                // A field missing from the group is taken from its first line. With no lines, it
                // is blank.
                fun campo(k: String) = safeString(g, k).ifBlank { lineas.firstOrNull()?.let { safeString(it, k) }.orEmpty() }
                // Tapping a card selects that group. Only the selected group shows its lines and
                // actions.
                Card(Modifier.fillMaxWidth().clickable { selectedGroup.value = g }) {
                    Column(Modifier.padding(8.dp)) {
                        Text("${campo("codigo_operacion").ifBlank { grupo }} · ${campo("tipo_movimiento")}")
                        Text("${bodegaNombre(campo("id_bodega_origen"))} → ${bodegaNombre(campo("id_bodega_destino"))} · ${campo("fecha")} · ${campo("total_cantidad")} und.")
                        if (selectedGroup.value?.let { safeString(it, "grupo_operacion") } == grupo) {
                            lineas.forEach {
                                Text("${presentacionNombre(safeString(it, "id_presentacion"))} ${marcaNombre(safeString(it, "id_marca"))} (${estadoCilindroLabel(safeString(it, "estado_cilindro"))}): ${safeString(it, "cantidad")}")
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Lines are split by the label of their estado. Lines whose label
                                // is neither "Lleno" nor "Vacio" are not loaded into the editors.
                                OutlinedButton(onClick = {
                                    fun lineasCon(estado: String) = lineas.filter { estadoCilindroLabel(safeString(it, "estado_cilindro")) == estado }
                                        .map { InventoryMoveLine(idPresentacion = safeString(it, "id_presentacion"), idMarca = safeString(it, "id_marca"), cantidad = safeString(it, "cantidad").toSafeInt().toString()) }
                                    editingCodigo.value = grupo
                                    tipo.value = campo("tipo_movimiento").uppercase()
                                    origenId.value = campo("id_bodega_origen")
                                    destinoId.value = campo("id_bodega_destino")
                                    prestamoDestinoTipo.value = campo("prestamo_destino_tipo").ifBlank { "BODEGA" }
                                    prestamoClienteId.value = campo("id_cliente_pv").takeIf { it != "0" }.orEmpty()
                                    llenas.value = lineasCon("Lleno")
                                    vacias.value = lineasCon("Vacio")
                                }) { Text("Editar grupo") }
                                // Deleting needs a connection. The button is disabled while
                                // offline.
                                Button(enabled = isOnline, onClick = {
                                    scope.launch {
                                        // eliminarGrupoMovimiento receives the list, loan and
                                        // filter state so it can update them after the deletion.
                                        eliminarGrupoMovimiento(g, user, status, selectedGroup, isOnline, scope, loadingPrestamos, ctx, prestamosPendientes, error, page, loading, bodegas, presentaciones, marcas, rows, userBodegaMovimiento, clientes, origenId, serverGroups, serverPageLoaded, search, tipoFiltro, bodegaFiltro, serverTotal, serverPages)
                                    }
                                }) { Text("Eliminar grupo") }
                            }
                        }
                    }
                }
            }
        }
        // The pager is shown only for server pages. The local fallback lists every group on one
        // screen.
        if (serverPageLoaded.value) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(enabled = page.value > 1, onClick = { recargar(page.value - 1) }) { Text("Anterior") }
            Text("Página ${page.value} de ${serverPages.value} · ${serverTotal.value} grupo(s)", Modifier.padding(top = 12.dp))
            TextButton(enabled = page.value < serverPages.value, onClick = { recargar(page.value + 1) }) { Text("Siguiente") }
        }
    }
}

/** The lines of one side of the movement, each keyed by its uid, with add and remove. */
@Composable
private fun MoveLinesEditor(titulo: String, lines: MutableState<List<InventoryMoveLine>>, presentaciones: List<JSONObject>, marcas: List<JSONObject>) {
    Text(titulo, style = MaterialTheme.typography.titleSmall)
    // The index is used only in the labels. Each line's state is keyed by its uid, so removing a
    // line does not move another line's input into its slot.
    lines.value.forEachIndexed { i, line ->
        key(line.uid) {
            // A change replaces the line with the same uid and keeps the order of the lines.
            fun update(changed: InventoryMoveLine) { lines.value = lines.value.map { if (it.uid == line.uid) changed else it } }
            UragasesDropdown("Presentación $titulo ${i + 1}", nombreEn(presentaciones, "id_presentacion", line.idPresentacion) { it.presentacionLabel() }, presentaciones, { it.presentacionLabel() }) {
                update(line.copy(idPresentacion = safeString(it, "id_presentacion")))
            }
            UragasesDropdown("Marca $titulo ${i + 1}", nombreEn(marcas, "id_marca", line.idMarca) { it.marcaLabel() }, marcas, { it.marcaLabel() }) {
                update(line.copy(idMarca = safeString(it, "id_marca")))
            }
            Row {
                // Non-digit characters are dropped as the user types, so the quantity is always
                // empty or a digit string.
                OutlinedTextField(line.cantidad, { update(line.copy(cantidad = it.filter(Char::isDigit))) }, label = { Text("Cantidad $titulo ${i + 1}") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.weight(1f))
                // The line is removed by uid; the other lines keep their uids and values.
                TextButton(onClick = { lines.value = lines.value.filterNot { it.uid == line.uid } }) { Text("Quitar") }
            }
        }
    }
    // Each new line is a default InventoryMoveLine, added at the end.
    TextButton(onClick = { lines.value = lines.value + InventoryMoveLine() }) { Text("Agregar línea ($titulo)") }
}
