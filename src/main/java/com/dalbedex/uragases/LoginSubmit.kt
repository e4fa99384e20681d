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
        if (entrarOffline(sessionManager, username, password, rememberCredentials, onLoginSuccess, loading, errorMsg, connectionStatus)) return
    }

    try {
        val payload = JSONObject().apply {
            put("username", username.value.trim())
            put("password", password.value)
        }
        val resp = ServerApi.post("login", payload)
        val u = resp.getJSONObject("user")
        val permisosRows = resp.optJSONArray("permisos_rows")?.toObjectList() ?: emptyList()
        val sessionUser = sessionUserFromServer(u, permisosRows)
        val clienteLogin = u.optJSONObject("cliente")

        withContext(Dispatchers.IO) {
            persistLogin(sessionManager, sessionUser, clienteLogin, currentContext, username, password, rememberCredentials)
        }
        withContext(Dispatchers.Main) {
            finishLogin(onLoginSuccess, sessionUser, loading, errorMsg, connectionStatus)
        }
    } catch (e: Exception) {
        val msg = e.message ?: e.javaClass.simpleName
        // The server rejected the credentials themselves, so no offline fallback is tried
        val esInvalido = msg.contains("contraseña", ignoreCase = true) ||
            msg.contains("usuario no registrado", ignoreCase = true) ||
            msg.contains("obligatorios", ignoreCase = true)
        if (!esInvalido && entrarOffline(sessionManager, username, password, rememberCredentials, onLoginSuccess, loading, errorMsg, connectionStatus)) return
        withContext(Dispatchers.Main) {
            showLoginError(esInvalido, msg, loading, errorMsg, connectionStatus)
        }
    }
}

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
