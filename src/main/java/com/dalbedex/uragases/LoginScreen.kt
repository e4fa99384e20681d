/*
 * Shows the sign-in form, prefilled from the remembered credentials, or the client registration
 * screen in its place. The fields live in remembered state. The button hands them, together with
 * the loading, error and connection flags and onLoginSuccess, to loginSubmit, which fills the
 * messages shown below the button.
 */
package com.dalbedex.uragases

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(sessionManager: SessionManager, isOnline: Boolean, onLoginSuccess: (SessionUser) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Username, password and the remember choice start from what sessionManager returns when the
    // screen is first composed.
    val username = remember { mutableStateOf(sessionManager.getRememberedUsername()) }
    val password = remember { mutableStateOf(sessionManager.getRememberedPassword()) }
    val rememberCredentials = remember { mutableStateOf(sessionManager.isRememberCredentialsEnabled()) }
    val loading = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }
    val connectionStatus = remember { mutableStateOf("") }
    val registrando = remember { mutableStateOf(false) }
    // Registration replaces the form entirely; the state above is remembered before this return,
    // so the typed fields are still there after onBack.
    if (registrando.value) {
        RegisterClientScreen(onBack = { registrando.value = false })
        return
    }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Iniciar sesión", color = corporateGreen)
        OutlinedTextField(username.value, { username.value = it }, label = { Text("Usuario") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            password.value, { password.value = it }, label = { Text("Contraseña") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(rememberCredentials.value, { rememberCredentials.value = it })
            Text("Recordar credenciales")
        }
        // loading is set before the coroutine starts, disabling the button at once; it is passed
        // to loginSubmit together with the other states.
        Button(
            onClick = {
                loading.value = true
                scope.launch {
                    loginSubmit(isOnline, sessionManager, username, password, rememberCredentials, onLoginSuccess, loading, errorMsg, connectionStatus, ctx)
                }
            },
            enabled = !loading.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (loading.value) "Ingresando..." else "Ingresar") }
        // Errors show in red, and the connection status below them in the default colour.
        if (errorMsg.value.isNotBlank()) Text(errorMsg.value, color = Color.Red)
        if (connectionStatus.value.isNotBlank()) Text(connectionStatus.value)
        // Switches to registration; RegisterClientScreen's onBack brings the form back.
        TextButton(onClick = { registrando.value = true }) { Text("Registrarme como cliente") }
    }
}
