/*
 * Logs a user in from a Compose login screen, trying the server first and falling back to a login
 * stored on the device. The server path posts the credentials, builds a SessionUser from the
 * reply, saves it on the IO dispatcher and then updates the screen state and calls onLoginSuccess
 * on Main. When there is no connection, or the request fails for a reason other than rejected
 * credentials, entrarOffline looks up a saved offline login. Every exit clears loading and sets
 * errorMsg and connectionStatus.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun loginSubmit(
    isOnline: Boolean,
    sessionManager: SessionManager,
    username: MutableState<String>,
    password: MutableState<String>,
    rememberCredentials: MutableState<Boolean>,
    onLoginSuccess: (SessionUser) -> Unit,
    loading: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    connectionStatus: MutableState<String>,
    currentContext: Context
) {

    if (!isOnline) {
        // If no saved login matches, the code does not stop here; it still tries the server.
        if (entrarOffline(sessionManager, username, password, rememberCredentials, onLoginSuccess, loading, errorMsg, connectionStatus)) return
    }

    try {
        val payload = JSONObject().apply {
            put("username", username.value.trim())
            put("password", password.value)
        }
        val resp = ServerApi.post("login", payload)
        val u = resp.getJSONObject("user")
        // A reply without permisos_rows yields a session with no modules or actions.
        val permisosRows = resp.optJSONArray("permisos_rows")?.toObjectList() ?: emptyList()
        val sessionUser = sessionUserFromServer(u, permisosRows)
        val clienteLogin = u.optJSONObject("cliente")

        // Saving finishes before finishLogin, so the session and offline login are stored before
        // onLoginSuccess runs.
        withContext(Dispatchers.IO) {
            persistLogin(sessionManager, sessionUser, clienteLogin, currentContext, username, password, rememberCredentials)
        }
        withContext(Dispatchers.Main) {
            finishLogin(onLoginSuccess, sessionUser, loading, errorMsg, connectionStatus)
        }
    } catch (e: Exception) {
        // Exceptions without a message fall back to the class name, so the keyword checks below
        // always get text.
        val msg = e.message ?: e.javaClass.simpleName
        // The server rejected the credentials themselves, so no offline fallback is tried
        val esInvalido = msg.contains("contraseña", ignoreCase = true) ||
            msg.contains("usuario no registrado", ignoreCase = true) ||
            msg.contains("obligatorios", ignoreCase = true)
        // If no saved login exists, this falls through to the error shown below.
        if (!esInvalido && entrarOffline(sessionManager, username, password, rememberCredentials, onLoginSuccess, loading, errorMsg, connectionStatus)) return
        withContext(Dispatchers.Main) {
            showLoginError(esInvalido, msg, loading, errorMsg, connectionStatus)
        }
    }
}

/**
 * Returns false only when no offline login matches the trimmed username and exact password;
 * nothing is saved and no state is touched then. On true it has already saved the session and
 * called onLoginSuccess.
 */
private suspend fun entrarOffline(
    sessionManager: SessionManager,
    username: MutableState<String>,
    password: MutableState<String>,
    rememberCredentials: MutableState<Boolean>,
    onLoginSuccess: (SessionUser) -> Unit,
    loading: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    connectionStatus: MutableState<String>
): Boolean {
    val localSession = withContext(Dispatchers.IO) {
        sessionManager.getOfflineLogin(username.value.trim(), password.value)
    } ?: return false
    withContext(Dispatchers.IO) {
        sessionManager.saveRememberCredentials(
            rememberCredentials.value,
            username.value.trim(),
            password.value
        )
        sessionManager.saveSession(localSession)
    }
    withContext(Dispatchers.Main) {
        loading.value = false
        errorMsg.value = ""
        connectionStatus.value = "🟡 Sesión offline con datos guardados"
        onLoginSuccess(localSession)
    }
    return true
}

/** The session of a login or sync_down user object; its permisos rows give the modules and actions. */
fun sessionUserFromServer(u: JSONObject, permisosRows: List<JSONObject>): SessionUser {
    // Modules keep the order in which they first appear, which also fixes the order of
    // permisosIds.
    val acciones = linkedMapOf<String, MutableList<String>>()
    permisosRows.forEach { row ->
        val modulo = safeString(row, "modulo").ifBlank { safeString(row, "id_modulo") }
        if (modulo.isBlank()) return@forEach
        val lista = acciones.getOrPut(modulo) { mutableListOf() }
        // Actions are de-duplicated per module, so rows (ventas, ver), (ventas, ver), (ventas,
        // editar) give ventas → [ver, editar]; a blank action still registers the module.
        safeString(row, "accion").takeIf { it.isNotBlank() && it !in lista }?.let { lista.add(it) }
    }
    // Keys are tried in order, and the first one that parses wins: ID "abc" with id "7" gives 7,
    // and no parseable key gives 0.
    fun int(vararg keys: String) = keys.firstNotNullOfOrNull { safeString(u, it).toIntOrNull() } ?: 0
    // Returns the first non-blank value among the keys, or an empty string.
    fun text(vararg keys: String) = keys.map { safeString(u, it) }.firstOrNull { it.isNotBlank() }.orEmpty()
    return SessionUser(
        id = int("ID", "id"),
        username = text("user_login", "username"),
        email = text("user_email", "email"),
        idRol = int("Rol", "idRol", "id_rol"),
        nombreRol = text("nombreRol", "nombre_rol").ifBlank { "Indefinido" },
        idBodega = int("id_bodega", "idBodega"),
        permisosIds = acciones.keys.toList(),
        permisosAcciones = acciones,
        idEmpleado = int("id_empleado", "idEmpleado"),
        idCliente = int("id_cliente", "idCliente"),
        clienteNombre = text("cliente_nombre", "clienteNombre"),
        clienteIdentificacion = text("cliente_identificacion", "clienteIdentificacion")
    )
}

/** Saves the session, the remembered credentials and the offline login; a client user's own row goes into the local clients. */
fun persistLogin(
    sessionManager: SessionManager,
    sessionUser: SessionUser,
    clienteLogin: JSONObject?,
    currentContext: Context,
    username: MutableState<String>,
    password: MutableState<String>,
    rememberCredentials: MutableState<Boolean>
) {
    sessionManager.saveRememberCredentials(rememberCredentials.value, username.value.trim(), password.value)
    sessionManager.saveSession(sessionUser)
    // The offline login is stored under the trimmed username, the same key entrarOffline looks up.
    sessionManager.saveOfflineLogin(username.value.trim(), password.value, sessionUser)
    // The client row is merged by id_cliente, so repeated logins update one row instead of adding
    // new ones.
    clienteLogin?.let { LocalDb.upsertRow(currentContext, "clientes", it, listOf("id_cliente")) }
}

fun finishLogin(
    onLoginSuccess: (SessionUser) -> Unit,
    sessionUser: SessionUser,
    loading: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    connectionStatus: MutableState<String>
) {
    loading.value = false
    errorMsg.value = ""
    connectionStatus.value = "🟢 Sesión iniciada en línea"
    onLoginSuccess(sessionUser)
}

fun showLoginError(
    esInvalido: Boolean,
    msg: String,
    loading: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    connectionStatus: MutableState<String>
) {
    loading.value = false
    // Rejected credentials show the server's own message, and other failures get a prefix.
    errorMsg.value = if (esInvalido) msg else "No se pudo iniciar sesión: $msg"
    connectionStatus.value = if (esInvalido) "🟢 Servidor en línea" else "🔴 Sin conexión y sin credenciales guardadas para este usuario"
}
