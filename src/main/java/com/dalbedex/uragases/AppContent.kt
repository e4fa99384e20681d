/*
 * Decides what the whole app shows. A blocking update notice appears when the version check says
 * an update is required. The login screen appears while no session exists. Otherwise a header
 * shows the user, connectivity and actions above either the module menu or one opened module. The
 * logged-in user and the opened module key live in remembered Compose state, so changing either
 * redraws this tree. Menu entries combine the fixed modules of modulosApp with the configurable
 * entries of moduleConfigs, both filtered by the same permission check. An opened key goes to its
 * dedicated screen or, failing that, to the generic CRUD screen of the matching config.
 */
package com.dalbedex.uragases

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The module screens of the menu, by permission key. */
private val modulosApp = linkedMapOf(
    "dashboard" to "Dashboard",
    "ventas" to "Ventas",
    "pedidos" to "Pedidos",
    "cartera" to "Cartera",
    "movimientos" to "Movimientos",
    "gastos" to "Gastos",
    "liquidaciones" to "Liquidaciones"
)

/**
 * Admins may open any module; other users only those whose key appears in permisosIds, so the menu
 * and the routing below agree on what is reachable.
 */
private fun puedeAbrir(user: SessionUser, key: String) = isAdminUser(user) || key in user.permisosIds

@Composable
fun AppContent(
    sessionManager: SessionManager,
    isOnline: Boolean,
    versionCheck: AppVersionCheck?,
    onUpdateClick: (String) -> Unit,
    onCheckConnection: () -> Unit,
    onCheckUpdate: () -> Unit
) {
    // The stored session is read once, on first composition; afterwards only the login callback
    // and the logout button change it.
    val currentUser = remember { mutableStateOf(sessionManager.getSession()) }
    // Key of the opened module; null shows the menu.
    val modulo = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        val user = currentUser.value
        when {
            // Checked before the session, so even a logged-in user is blocked; a null check result
            // never blocks.
            versionCheck?.updateRequired == true -> UpdateRequiredView(versionCheck, onUpdateClick, onCheckUpdate)
            // The user returned by the login screen becomes the current user, which recomposes
            // straight into the menu.
            user == null -> LoginScreen(sessionManager, isOnline) { currentUser.value = it }
            else -> {
                val abierto = modulo.value
                Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("${user.username} · ${user.nombreRol}", fontWeight = FontWeight.Bold, color = textColor)
                        Text(if (isOnline) "🟢 En línea" else "🔴 Sin conexión", color = if (isOnline) corporateGreen else Color.Red)
                    }
                    FlowRow {
                        HeaderButton("Comprobar conexión", onCheckConnection)
                        HeaderButton("Buscar actualización", onCheckUpdate)
                        HeaderButton("Cerrar sesión") {
                            // The stored session is cleared first. Resetting the module makes the
                            // next login start at the menu, and clearing the user brings back the
                            // login screen.
                            sessionManager.clearSession()
                            modulo.value = null
                            currentUser.value = null
                        }
                        // Shown only while a module is open.
                        if (abierto != null) HeaderButton("Volver al menú") { modulo.value = null }
                    }
                }
                if (abierto == null) {
                    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Fixed modules come first, in the insertion order of linkedMapOf, with
                        // default button colours.
                        modulosApp.filterKeys { puedeAbrir(user, it) }.forEach { (key, titulo) ->
                            Button(onClick = { modulo.value = key }, modifier = Modifier.fillMaxWidth()) { Text(titulo) }
                        }
                        // Configurable modules follow in orange; their keys pass the same
                        // permission check.
                        moduleConfigs.filter { puedeAbrir(user, it.key) }.forEach { config ->
                            Button(
                                onClick = { modulo.value = config.key },
                                colors = ButtonDefaults.buttonColors(containerColor = primaryOrange),
                                modifier = Modifier.fillMaxWidth()
                            ) { Text(config.title) }
                        }
                    }
                } else {
                    // Each fixed key has its own screen. Any other key is looked up in
                    // moduleConfigs, and when no config matches, nothing is drawn under the
                    // header.
                    when (abierto) {
                        "dashboard" -> DashboardScreen(user, isOnline)
                        "ventas" -> VentasScreen(user, isOnline)
                        "pedidos" -> PedidosScreen(user, isOnline)
                        "cartera" -> CarteraScreen(user, isOnline)
                        "movimientos" -> MovimientosScreen(user, isOnline)
                        "gastos" -> GastosScreen(user, isOnline)
                        "liquidaciones" -> LiquidacionesScreen(user, isOnline)
                        else -> moduleConfigs.firstOrNull { it.key == abierto }?.let { ModuleCrudScreen(it, user, isOnline) }
                    }
                }
            }
        }
    }
}

@Composable
private fun HeaderButton(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 8.dp)) { Text(text, fontSize = 13.sp) }
}

/** Blocks the app until the installed version is active on the server. */
@Composable
private fun UpdateRequiredView(versionCheck: AppVersionCheck, onUpdateClick: (String) -> Unit, onCheckUpdate: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Actualización obligatoria", fontWeight = FontWeight.Bold, color = primaryOrange)
        // A blank server message falls back to a default explanation.
        Text(versionCheck.message.ifBlank { "La versión instalada no está activa en el servidor." }, color = textColor)
        Text("Versión instalada: ${versionCheck.currentVersion} (${versionCheck.currentStatus})")
        // Shown only when the server named a current version; its display name is used when
        // present, else the version text.
        if (versionCheck.latestVersion.isNotBlank()) Text("Versión vigente: ${versionCheck.latestName.ifBlank { versionCheck.latestVersion }}")
        // The APK link is handed unchanged to onUpdateClick.
        Button(onClick = { onUpdateClick(versionCheck.apkUrl) }, modifier = Modifier.fillMaxWidth()) { Text("Descargar actualización") }
        OutlinedButton(onClick = onCheckUpdate, modifier = Modifier.fillMaxWidth()) { Text("Verificar de nuevo") }
    }
}
