/*
 * Shows the public client registration form. On first composition it loads the bodegas open to
 * registration, trying the server first and falling back to a stored copy. Each field lives in its
 * own remembered state. The button hands those state objects, together with the status and
 * registering flags, to a RegisterClientRunner started in a coroutine. The runner's success
 * callback writes a confirmation into status, which is shown under the button.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import org.json.JSONArray
import org.json.JSONObject

/** The bodegas open to registration: from the server (kept as public_bodegas_registro), else the kept copy. */
private suspend fun loadRegisterClientBodegas(context: Context): List<JSONObject> = withContext(Dispatchers.IO) {
    try {
        // A missing "rows" array gives an empty list. The list is saved through
        // saveRegisterClientPublicRows before it is returned, so even an empty answer replaces the
        // stored copy.
        ServerApi.get("public_bodegas").optJSONArray("rows")?.toObjectList().orEmpty().also { saveRegisterClientPublicRows(context, it) }
    } catch (e: Exception) {
        // Any exception in the request or the save lands here. A stored copy that does not parse
        // as a JSON array gives an empty list, so the dropdown simply offers no bodegas.
        runCatching { JSONArray(LocalDb.getConfig(context, "public_bodegas_registro")).toObjectList() }.getOrDefault(emptyList())
    }
}

/** Public registration of a client, opened from the login screen. */
@Composable
fun RegisterClientScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps each value across recompositions only while the screen stays composed;
    // leaving and reopening the screen starts with empty fields.
    val publicBodegas = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val idBodega = remember { mutableStateOf("") }
    val identificacion = remember { mutableStateOf("") }
    val nombre = remember { mutableStateOf("") }
    val apodo = remember { mutableStateOf("") }
    val telefono = remember { mutableStateOf("") }
    val whatsapp = remember { mutableStateOf("") }
    val correo = remember { mutableStateOf("") }
    val municipio = remember { mutableStateOf("") }
    val vereda = remember { mutableStateOf("") }
    val direccion = remember { mutableStateOf("") }
    val clasificacion = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val registering = remember { mutableStateOf(false) }
    // The Unit key runs the load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { publicBodegas.value = loadRegisterClientBodegas(ctx) }

    // verticalScroll keeps the lower fields and buttons reachable on short screens.
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Registro de cliente", fontWeight = FontWeight.Bold)
        // Shows the label of the bodega whose id_bodega equals the chosen id. It falls back to the
        // raw id, which is empty before any choice.
        UragasesDropdown(fieldLabel("id_bodega"), publicBodegas.value.firstOrNull { safeString(it, "id_bodega") == idBodega.value }?.let(BodegaLabel) ?: idBodega.value,
            publicBodegas.value, BodegaLabel) { idBodega.value = safeString(it, "id_bodega") }
        // Each pair ties a field key, which fieldLabel turns into the visible label, to the state
        // that field edits.
        listOf("identificacion" to identificacion, "nombre" to nombre, "apodo" to apodo, "telefono" to telefono, "whatsapp" to whatsapp, "correo" to correo).forEach { RegisterTextField(it.first, it.second) }
        // Municipio options come from municipiosUraba with a search box. Their dropdownSearchKey
        // is matched against the typed text, and the chosen string is stored as is.
        UragasesDropdown(fieldLabel("municipio"), municipio.value, municipiosUraba, IdentityLabel, { it.dropdownSearchKey() }) { municipio.value = it }
        listOf("vereda" to vereda, "direccion" to direccion, "clasificacion" to clasificacion).forEach { RegisterTextField(it.first, it.second) }
        // The button stays disabled while registering is true; the flag is set before the
        // coroutine starts.
        Button(enabled = !registering.value, onClick = {
            registering.value = true
            scope.launch {
                // The runner receives the states themselves rather than their values, so it reads
                // what is current when it runs and can write status and registering. The lambda
                // builds the success text from the value the runner passes.
                RegisterClientRunner(ctx, idBodega, identificacion, nombre, apodo, telefono, whatsapp, correo, municipio, vereda, direccion, clasificacion,
                    { status.value = "Cliente $it registrado correctamente." }, status, registering).run()
            }
        }) { Text(if (registering.value) "Registrando..." else "Registrarme") }
        // A blank status hides the message line.
        if (status.value.isNotBlank()) Text(status.value)
        TextButton(onClick = onBack) { Text("Volver al inicio de sesión") }
    }
}

/**
 * A single-line, full-width field that writes every edit straight into the given state, labelled
 * through fieldLabel.
 */
@Composable
private fun RegisterTextField(key: String, state: MutableState<String>) {
    OutlinedTextField(value = state.value, onValueChange = { state.value = it }, label = { Text(fieldLabel(key)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}
