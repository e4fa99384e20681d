/*
 * Builds a generic list-and-form screen for any table described by a ModuleConfig.
 * ModuleCrudScreen keeps paging, search, form and message state per module key, and reloads
 * through loadModuleRows whenever the module, connectivity, page, search text or refreshKey
 * changes. loadModuleRows asks the server first and, on failure or offline, pages the local cache
 * itself with the same page size. Cards are built by describeRow and rowSecondaryDescription,
 * which turn ids into names through fieldDisplayValue. The form draws each field with CrudField,
 * which picks a row dropdown, an option list or a text field from the field name; system users
 * never use local storage and need a connection.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The same size is sent to the server as per_page and used to slice local results, so online and
 * offline pages hold the same number of rows.
 */
private const val CRUD_PAGE_SIZE = 50

/**
 * Keys missing here get a label built by fieldLabel from the key itself.
 */
private val fieldLabels = mapOf(
    "id_bodega" to "Bodega", "identificacion" to "Identificación", "telefono" to "Teléfono", "whatsapp" to "WhatsApp",
    "direccion" to "Dirección", "clasificacion" to "Clasificación", "limite_credito" to "Límite de crédito",
    "precio_especial" to "Precio especial", "user_login" to "Usuario", "display_name" to "Nombre visible",
    "user_email" to "Correo", "user_pass" to "Contraseña", "user_status" to "Estado", "id_usuario_wp" to "Usuario del sistema",
    "id_usuario_responsable" to "Responsable", "id_presentacion" to "Presentación", "id_marca" to "Marca", "codigo" to "Código"
)

/** Fields chosen from a fixed list of texts. */
private val fixedFieldOptions = mapOf("municipio" to municipiosUraba, "tipo" to listOf("FIJA", "MOVIL", "ADMINISTRATIVA"))

/** Fields chosen from (shown text, stored value) pairs. */
private val pairFieldOptions = mapOf("user_status" to listOf("Activo" to "0", "Inactivo" to "1"))

/**
 * Fallback example: "id_proveedor" loses its "id_" prefix and is capitalized to "Proveedor";
 * "nombre_rol" becomes "Nombre rol".
 */
internal fun fieldLabel(key: String): String = fieldLabels[key] ?: key.removePrefix("id_").replace('_', ' ').replaceFirstChar { it.uppercase() }

/** A field's value as shown on a card: names for ids, pesos for money. */
private fun fieldDisplayValue(context: Context, key: String, value: String): String = when {
    // A blank value gives an empty string, which describeRow and rowSecondaryDescription then drop
    // from the card.
    value.isBlank() -> ""
    // If the bodega name lookup comes back blank, the raw id is shown instead.
    key == "id_bodega" -> bodegaNameById(context, value.toSafeInt()).ifBlank { value }
    // Ids not found in the local cache are shown as the raw id.
    key == "id_presentacion" -> localRowById(context, "presentaciones_cilindros", key, value)?.presentacionLabel() ?: value
    key == "id_marca" -> localRowById(context, "marcas", key, value)?.marcaLabel() ?: value
    // The stored value is an id_rol, so it is looked up in tbl_rol by that column rather than by
    // the field name.
    key == "Rol" -> localRowById(context, "tbl_rol", "id_rol", value)?.let(RolLabel) ?: value
    // Money fields are parsed and shown as Colombian pesos. Other fields are shown as stored.
    key in moneyFieldNames -> formatCOP(parseMoneyValue(value))
    else -> value
}

/** The card's title: the module's main fields. */
fun describeRow(config: ModuleConfig, row: JSONObject, context: Context): String =
    config.mainFields.map { fieldDisplayValue(context, it, safeString(row, it)) }.filter { it.isNotBlank() }
        .joinToString(" · ").ifBlank { "#${safeString(row, config.primaryKey)}" }

/** The card's second line: the other filled fields with their labels (never the password). */
fun rowSecondaryDescription(config: ModuleConfig, row: JSONObject, context: Context): String =
    (config.fields - config.mainFields.toSet() - "user_pass").mapNotNull { key ->
        fieldDisplayValue(context, key, safeString(row, key)).takeIf { it.isNotBlank() }?.let { "${fieldLabel(key)}: $it" }
    }.joinToString(" · ")

/** The form text of each of the module's fields, taken from row (an empty row gives an empty form). */
fun initialFormFor(config: ModuleConfig, row: JSONObject): Map<String, String> = config.fields.associateWith { safeString(row, it) }

/**
 * One page of a table: from the server's list when online (system users only from there), else
 * from the local cache, filtered by the user's scope and the search text.
 */
suspend fun loadModuleRows(context: Context, table: String, user: SessionUser, isOnline: Boolean, query: String, page: Int): PagedRowsResult = withContext(Dispatchers.IO) {
    // When online, the server is tried first. When offline, this block is skipped and the local
    // cache is read directly.
    if (isOnline) {
        try {
            // The request asks for one page with a total count. It excludes the bodega with id
            // 413787540, and userScopedParams adds the user's scope to the parameters.
            val res = ServerApi.get("list", userScopedParams(user, mapOf("table" to table, "q" to query.trim(), "page" to page.toString(), "per_page" to CRUD_PAGE_SIZE.toString(), "include_total" to "1", "exclude_bodega" to "413787540")))
            // Server rows are still passed through filterByUserScope, so the same scope rule
            // applies online and offline.
            val rows = filterByUserScope(table, res.optJSONArray("rows")?.toObjectList().orEmpty(), user, context)
            // If the server omits "total", the number of returned rows is used. "pages" is forced
            // to at least 1, so the pager never shows page 1 of 0.
            return@withContext PagedRowsResult(rows, res.optInt("total", rows.size), page, CRUD_PAGE_SIZE, res.optInt("pages", 1).coerceAtLeast(1), true)
        } catch (e: Exception) {
            // System users have no local copy, so their failure is passed to the caller. Any other
            // table's failure is dropped and falls through to the local cache below.
            if (table == "wp_users") throw e
        }
    }
    // The local path filters the whole cached table before searching, so the total and page count
    // only cover rows the user may see.
    val all = filterByUserScope(table, localRows(context, table), user, context)
    // The trimmed query is turned into a key with dropdownSearchKey. Each row's search key is then
    // tested for containing it.
    val key = query.trim().dropdownSearchKey()
    val version = LocalDb.getConfigVersion(table)
    // Each row's search text comes from LocalSearchMemoryCache, using the table and its current
    // config version. A blank key keeps every row.
    val found = all.filter { key.isBlank() || LocalSearchMemoryCache.searchKey(table, version, all, it).contains(key) }
    // This is ceiling division. For example, 101 matches give (101 + 49) / 50 = 3 pages, and 0
    // matches give 0, which is raised to 1.
    val pages = ((found.size + CRUD_PAGE_SIZE - 1) / CRUD_PAGE_SIZE).coerceAtLeast(1)
    // Page p keeps matches from index (p − 1) × 50 onward, at most 50 of them. For example, page 2
    // returns indices 50 to 99. A page past the end returns an empty list.
    PagedRowsResult(found.drop((page - 1) * CRUD_PAGE_SIZE).take(CRUD_PAGE_SIZE), found.size, page, CRUD_PAGE_SIZE, pages, false)
}

/** System users are never stored or queued locally: they are saved straight on the server. */
suspend fun saveSystemUserDirectToServer(context: Context, body: JSONObject, isOnline: Boolean): String {
    // Without a connection this throws before any request is made, so nothing is queued for later.
    if (!isOnline) throw Exception("Usuarios de sistema requiere internet.")
    // The server's message is returned. A generic success text is used when the message is blank.
    return ServerApi.post("save_system_user", body).optString("message").ifBlank { "Usuario guardado en el servidor." }
}

/**
 * Mirrors the save function above: it throws when offline, otherwise posts and returns the server
 * message or a default text.
 */
suspend fun deleteSystemUserDirectFromServer(context: Context, payload: JSONObject, isOnline: Boolean): String {
    if (!isOnline) throw Exception("Usuarios de sistema requiere internet.")
    return ServerApi.post("delete_system_user", payload).optString("message").ifBlank { "Usuario eliminado en el servidor." }
}

/** A dropdown over rows, showing the label of the row whose idKey is the form value. */
@Composable
private fun RowsDropdown(label: String, value: String, table: String, idKey: String, options: List<JSONObject>, optionLabel: (JSONObject) -> String, onSelect: (JSONObject) -> Unit) {
    // The version is read on every composition. searchKey receives it together with the table.
    val version = LocalDb.getConfigVersion(table)
    // The field shows the label of the option whose idKey equals the stored value. If no option
    // matches, for example when the list is still empty, it shows the raw value.
    UragasesDropdown(label, options.firstOrNull { safeString(it, idKey) == value }?.let(optionLabel) ?: value, options, optionLabel,
        searchKey = { LocalSearchMemoryCache.searchKey(table, version, options, it) }, onSelect = onSelect)
}

/**
 * The order of the branches matters. Exact id fields come before the prefix tests. A field named
 * Rol gets the roles dropdown only on the wp_users table; on tbl_rol it is a plain text field.
 */
@Composable
private fun CrudField(config: ModuleConfig, field: String, form: MutableState<Map<String, String>>, clientesLookup: MutableState<List<JSONObject>>, systemUsers: List<JSONObject>) {
    val ctx = LocalContext.current
    val value = form.value[field].orEmpty()
    val label = fieldLabel(field)
    when {
        field == "id_bodega" -> RowsDropdown(label, value, "bodegas", field, localRows(ctx, "bodegas"), BodegaLabel, BodegaFieldSetter(form, field))
        // Client choices come from clientesLookup rather than being read from the cache each time.
        // ClienteFieldSetter receives that same state.
        field == "id_cliente" -> RowsDropdown(label, value, "clientes", field, clientesLookup.value, { "${safeString(it, "nombre")} (${safeString(it, "identificacion")})" }, ClienteFieldSetter(clientesLookup, form, field))
        field == "id_cartera" -> RowsDropdown(label, value, "cartera", field, localRows(ctx, "cartera"), CarteraLabel(clientesLookup), CarteraFieldSetter(form, field))
        // Any field whose name starts with id_empleado is matched against empleados.id_empleado,
        // whatever its suffix.
        field.startsWith("id_empleado") -> RowsDropdown(label, value, "empleados", "id_empleado", localRows(ctx, "empleados"), EmpleadoLabel, EmpleadoFieldSetter(form, field))
        field == "id_marca" -> RowsDropdown(label, value, "marcas", field, localRows(ctx, "marcas"), MarcaLabel, MarcaFieldSetter(form, field))
        field == "id_presentacion" -> RowsDropdown(label, value, "presentaciones_cilindros", field, localRows(ctx, "presentaciones_cilindros"), PresentacionLabel, PresentacionFieldSetter(form, field))
        field == "Rol" && config.table == "wp_users" -> RowsDropdown(label, value, "tbl_rol", "id_rol", localRows(ctx, "tbl_rol"), RolLabel, RolFieldSetter(form, field))
        // Both id_usuario_wp and id_usuario_responsable choose from systemUsers. That list is only
        // filled while online, so offline it is empty.
        field.startsWith("id_usuario") -> RowsDropdown(label, value, "wp_users", "ID", systemUsers, UsuarioLabel, UsuarioFieldSetter(form, field))
        // With these fixed lists, the shown text and the stored text are the same string.
        field in fixedFieldOptions -> UragasesDropdown(label, value, fixedFieldOptions.getValue(field), IdentityLabel, { it.dropdownSearchKey() }, FormTextFieldSetter(form, field))
        // Pairs show the first element and store the second. For example, user_status "1" is shown
        // as "Inactivo"; an unknown value is shown as is.
        field in pairFieldOptions -> pairFieldOptions.getValue(field).let { pairs ->
            UragasesDropdown(label, pairs.firstOrNull { it.second == value }?.first ?: value, pairs, PairLabel, onSelect = PairValueFieldSetter(form, field))
        }
        else -> OutlinedTextField(
            value = value, onValueChange = FormTextFieldSetter(form, field), label = { Text(label) }, singleLine = true,
            visualTransformation = when {
                // A visual transformation only changes what is displayed; the form keeps the raw
                // typed text.
                field in moneyFieldNames -> ColombianPesoVisualTransformation()
                field == "user_pass" -> PasswordVisualTransformation()
                else -> VisualTransformation.None
            },
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/** A generic table module: rows with search and pages, a create/edit form, edit and delete on each row. */
@Composable
fun ModuleCrudScreen(config: ModuleConfig, user: SessionUser, isOnline: Boolean) {
    // Every state below is remembered with config.key as its key, so switching modules starts over
    // from a blank state.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val rows = remember(config.key) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val count = remember(config.key) { mutableStateOf(0) }
    val page = remember(config.key) { mutableStateOf(1) }
    val pages = remember(config.key) { mutableStateOf(1) }
    val loading = remember(config.key) { mutableStateOf(false) }
    val error = remember(config.key) { mutableStateOf<String?>(null) }
    val status = remember(config.key) { mutableStateOf("") }
    val editing = remember(config.key) { mutableStateOf<JSONObject?>(null) }
    val form = remember(config.key) { mutableStateOf<Map<String, String>>(emptyMap()) }
    val showForm = remember(config.key) { mutableStateOf(false) }
    val refreshKey = remember(config.key) { mutableStateOf(0) }
    val search = remember(config.key) { mutableStateOf("") }
    // The client list is read from the local cache once per module and then reused by the client
    // dropdown.
    val clientesLookup = remember(config.key) { mutableStateOf(localRows(ctx, "clientes")) }
    val systemUsers = remember(config.key) { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Admins may do everything. Anyone else needs the action in the permission list stored under
    // this module's key.
    fun can(accion: String) = isAdminUser(user) || user.permisosAcciones[config.key].orEmpty().contains(accion)

    // A change to any key cancels the running load and starts a new one. Changing page, search
    // text or refreshKey is therefore how the list is reloaded.
    LaunchedEffect(config.key, isOnline, refreshKey.value, page.value, search.value) {
        // Offline, the system-users list is cleared with resetCrudState instead of being read from
        // a local cache.
        if (config.table == "wp_users" && !isOnline) {
            resetCrudState(rows, count, page, pages, loading, error, status)
            return@LaunchedEffect
        }
        loading.value = true
        error.value = null
        try {
            val result = loadModuleRows(ctx, config.table, user, isOnline, search.value, page.value)
            rows.value = result.rows; count.value = result.total; pages.value = result.pages
        } catch (e: Exception) {
            // Cancellation happens whenever the keys change. It is passed on so it never shows up
            // as an error message.
            if (e is CancellationException) throw e
            error.value = "Error: ${e.message ?: e.javaClass.simpleName}"
        }
        // loading is cleared after both success and a caught failure.
        loading.value = false
    }
    // The user dropdowns (responsable, usuario del sistema) list the server's system users.
    LaunchedEffect(config.key, isOnline) {
        // System users are loaded only for modules that have an id_usuario field and only while
        // online. Only the first page is requested, and a failure leaves an empty list.
        if (isOnline && config.fields.any { it.startsWith("id_usuario") }) {
            systemUsers.value = runCatching { loadModuleRows(ctx, "wp_users", user, true, "", 1).rows }.getOrDefault(emptyList())
        }
    }

    // The title, error and status lines are shared by the form view and the list view.
    val messages: @Composable () -> Unit = {
        Text(config.title, fontWeight = FontWeight.Bold)
        error.value?.let { Text(it, color = Color.Red) }
        if (status.value.isNotBlank()) Text(status.value, color = corporateGreen)
    }
    // The form and the list are never shown together; showForm chooses between them.
    if (showForm.value) {
        Column(Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            messages()
            Text(if (editing.value == null) "Nuevo registro" else "Editar registro", fontWeight = FontWeight.Bold)
            config.fields.forEach { CrudField(config, it, form, clientesLookup, systemUsers.value) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The error is cleared before the save starts. saveGenericRecord receives the
                // state holders it may update, including showForm and refreshKey.
                Button(onClick = {
                    error.value = null
                    scope.launch { saveGenericRecord(config, user, ctx, isOnline, form, editing, status, showForm, refreshKey, error) }
                }) { Text("Guardar") }
                // Cancel hides the form and forgets the row being edited, so the next form starts
                // as a new record.
                TextButton(onClick = { showForm.value = false; editing.value = null }) { Text("Cancelar") }
            }
        }
    } else {
        LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    messages()
                    // Typing also goes back to page 1. Both are keys of the load effect, so each
                    // keystroke reloads.
                    OutlinedTextField(value = search.value, onValueChange = { search.value = it; page.value = 1 }, label = { Text("Buscar") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The Nuevo button exists only with the "crear" permission. It fills the
                        // form from an empty row.
                        if (can("crear")) Button(onClick = {
                            error.value = null
                            editing.value = null
                            form.value = initialFormFor(config, JSONObject())
                            showForm.value = true
                        }) { Text("Nuevo") }
                        // The count is the total from the server, or the number of local matches
                        // across all pages.
                        Text(if (loading.value) "Cargando..." else "${count.value} registros")
                    }
                }
            }
            // Compose requires unique item keys, so the rows shown must have distinct primary key
            // values.
            items(rows.value, key = { it.safeString(config.primaryKey) }) { row ->
                Card(Modifier.fillMaxWidth()) {
                    // The edit and delete permissions are passed to each card as flags.
                    RowCardContent(config, row, ctx, can("editar"), can("eliminar"), scope, user, isOnline, editing, form, showForm, status, refreshKey, error)
                }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Changing the page changes a key of the load effect, which fetches the new
                    // page. The buttons stay between 1 and pages.
                    TextButton(onClick = { page.value-- }, enabled = page.value > 1) { Text("Anterior") }
                    Text("Página ${page.value} de ${pages.value}")
                    TextButton(onClick = { page.value++ }, enabled = page.value < pages.value) { Text("Siguiente") }
                }
            }
        }
    }
}
