/*
 * Keeps the signed-in user in one private preferences file and, in a second file, a JSON copy of
 * each user with a SHA-256 password hash, so a login can be checked offline. saveSession writes
 * flat keys that getSession reads back, with lists joined by commas and the action map written as
 * "key:a,b;key2:c". saveOfflineLogin and getOfflineLogin go through sessionToJson and
 * jsonToSession, which read both nested JSON and that flat form, plus other key spellings.
 * clearSession wipes user-scoped local data and the session, but keeps remembered credentials.
 */
package com.dalbedex.uragases

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale

class SessionManager(context: Context) {

    /**
     * The application context lives as long as the process, so this manager holds no reference to
     * a shorter-lived context.
     */
    private val appContext: Context = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences("UragasesSession", Context.MODE_PRIVATE)
    /**
     * This is a separate file, so the clear() in clearSession, which only touches prefs, leaves
     * cached offline logins in place.
     */
    private val offlineAuthPrefs: SharedPreferences = appContext.getSharedPreferences("UragasesOfflineAuth", Context.MODE_PRIVATE)

    private fun normalizeLogin(value: String): String = value.trim().lowercase(Locale.US)

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, with negative bytes treated as unsigned (-1
        // gives "ff"), so a digest is always 64 characters.
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Builds nested JSON with real arrays and objects, unlike the flat strings that saveSession
     * stores.
     */
    private fun sessionToJson(user: SessionUser): JSONObject {
        val permisosIdsJson = JSONArray()
        user.permisosIds.forEach(permisosIdsJson::put)

        val accionesJson = JSONObject()
        user.permisosAcciones.forEach { (key, value) ->
            val actions = JSONArray()
            value.forEach(actions::put)
            accionesJson.put(key, actions)
        }

        return JSONObject().apply {
            put("id", user.id)
            put("username", user.username)
            put("email", user.email)
            put("idRol", user.idRol)
            put("nombreRol", user.nombreRol)
            put("idBodega", user.idBodega)
            put("idEmpleado", user.idEmpleado)
            // The employee id is written under both spellings, so a reader that looks for either
            // key finds it.
            put("id_empleado", user.idEmpleado)
            put("idCliente", user.idCliente)
            put("clienteNombre", user.clienteNombre)
            put("clienteIdentificacion", user.clienteIdentificacion)
            put("permisosIds", permisosIdsJson)
            put("permisosAcciones", accionesJson)
        }
    }

    /**
     * Reads the nested form written by sessionToJson, and falls back to the flat string form when
     * a field is not an array or object.
     */
    private fun jsonToSession(json: JSONObject): SessionUser {
        val permisosIds = mutableListOf<String>()
        val idsArray = json.optJSONArray("permisosIds")
        if (idsArray != null) {
            for (i in 0 until idsArray.length()) {
                permisosIds.add(idsArray.optString(i))
            }
        } else {
            // The flat list "a, b,,c" becomes [a, b, c]: parts are trimmed and blanks dropped.
            json.optString("permisosIds", "")
                .split(",")
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .forEach(permisosIds::add)
        }

        val permisosAcciones = mutableMapOf<String, List<String>>()
        val accionesObj = json.optJSONObject("permisosAcciones")
        if (accionesObj != null) {
            val keys = accionesObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // A key whose value is not an array gives an empty action list instead of failing.
                val arr = accionesObj.optJSONArray(key) ?: JSONArray()
                val actions = mutableListOf<String>()
                for (i in 0 until arr.length()) {
                    actions.add(arr.optString(i))
                }
                permisosAcciones[key] = actions.filter { it.isNotBlank() }
            }
        } else {
            val permFlat = json.optString("permisosAcciones", "")
            if (permFlat.isNotEmpty()) {
                // "ventas:ver,crear;stock:ver" becomes {ventas=[ver, crear], stock=[ver]}. A
                // segment with no colon, or more than one, is skipped.
                permFlat.split(";").forEach { pair ->
                    val parts = pair.split(":")
                    if (parts.size == 2) {
                        permisosAcciones[parts[0]] = parts[1].split(",").filter { it.isNotBlank() }
                    }
                }
            }
        }

        // Each field tries the camelCase key, then the other spelling, then a default. idRol falls
        // back to "Rol" read as a string, and text that is not a number gives 0.
        return SessionUser(
            id = json.optInt("id", json.optInt("ID", 0)),
            username = json.optString("username", json.optString("user_login", "")),
            email = json.optString("email", json.optString("user_email", "")),
            idRol = json.optInt("idRol", json.optString("Rol", "0").toIntOrNull() ?: 0),
            nombreRol = json.optString("nombreRol", "Indefinido"),
            idBodega = json.optInt("idBodega", json.optInt("id_bodega", 0)),
            permisosIds = permisosIds,
            permisosAcciones = permisosAcciones,
            idEmpleado = json.optInt("idEmpleado", json.optInt("id_empleado", 0)),
            idCliente = json.optInt("idCliente", json.optInt("id_cliente", 0)),
            clienteNombre = json.optString("clienteNombre", json.optString("cliente_nombre", "")),
            clienteIdentificacion = json.optString("clienteIdentificacion", json.optString("cliente_identificacion", ""))
        )
    }

    fun saveSession(user: SessionUser) {
        // Called before any session key is written.
        LocalDb.enforceCacheScopeForUser(appContext, user)
        prefs.edit().apply {
            putInt("id", user.id)
            putString("username", user.username)
            putString("email", user.email)
            putInt("idRol", user.idRol)
            putString("nombreRol", user.nombreRol)
            putInt("idBodega", user.idBodega)
            putInt("idEmpleado", user.idEmpleado)
            putInt("idCliente", user.idCliente)
            putString("clienteNombre", user.clienteNombre)
            putString("clienteIdentificacion", user.clienteIdentificacion)
            putString("permisosIds", user.permisosIds.joinToString(","))
            putString("permisosAcciones", user.permisosAcciones.entries.joinToString(";") { "${it.key}:${it.value.joinToString(",")}" })
            // getSession returns null until this flag is set.
            putBoolean("isLoggedIn", true)
            apply()
        }
    }

    fun saveOfflineLogin(inputUsername: String, password: String, user: SessionUser) {
        // A blank password caches nothing, which matches getOfflineLogin, since it rejects blank
        // passwords.
        if (password.isBlank()) return
        val json = sessionToJson(user).apply {
            put("passwordHash", sha256(password))
            put("cachedAt", currentDate())
        }
        val editor = offlineAuthPrefs.edit()
        // Store the same payload under every identity the user may log in with
        listOf(inputUsername, user.username, user.email, user.id.toString())
            .map(::normalizeLogin)
            .filter { it.isNotBlank() }
            .distinct()
            .forEach { identity ->
                editor.putString("offline_$identity", json.toString())
            }
        // apply() writes to disk in the background, but the new entries can be read from the
        // in-memory map at once.
        editor.apply()
    }

    /**
     * Hashes the password and compares it with the cached hashes. Returns the first payload that
     * matches, or null.
     */
    fun getOfflineLogin(inputUsername: String, password: String): SessionUser? {
        if (inputUsername.trim().isBlank() || password.isBlank()) return null
        val normalized = normalizeLogin(inputUsername)
        val expectedHash = sha256(password)

        val direct = offlineAuthPrefs.getString("offline_$normalized", null)
        // Direct match first, then every other cached payload as a fallback
        val allPayloads = mutableListOf<String>()
        // The payload stored under the typed identity goes first, so it wins over the others.
        if (!direct.isNullOrBlank()) allPayloads.add(direct)
        // Adds every other stored string. Because one payload is saved under several identities,
        // the duplicates are skipped by content.
        offlineAuthPrefs.all.values.forEach { value ->
            val raw = value as? String ?: return@forEach
            if (raw.isNotBlank() && !allPayloads.contains(raw)) allPayloads.add(raw)
        }

        for (raw in allPayloads) {
            // Entries that cannot be parsed are skipped, not treated as errors.
            val json = try { JSONObject(raw) } catch (_: Exception) { continue }
            if (json.optString("passwordHash") != expectedHash) continue
            val user = jsonToSession(json)
            val accepted = listOf(user.username, user.email, user.id.toString())
                .map(::normalizeLogin)
            // A match needs the typed name to equal the payload's normalized username, email or
            // id, or the payload must be the one found under the typed key. The second case covers
            // a typed name that differs from all three.
            if (accepted.contains(normalized) || direct == raw) return user
        }
        return null
    }

    /**
     * Turning remember off removes the stored pair, so no earlier values are left behind.
     */
    fun saveRememberCredentials(remember: Boolean, username: String, password: String) {
        prefs.edit().apply {
            putBoolean("rememberCredentials", remember)
            if (remember) {
                putString("rememberUsername", username)
                putString("rememberPassword", password)
            } else {
                remove("rememberUsername")
                remove("rememberPassword")
            }
            apply()
        }
    }

    fun isRememberCredentialsEnabled(): Boolean = prefs.getBoolean("rememberCredentials", false)

    fun getRememberedUsername(): String = prefs.getString("rememberUsername", "") ?: ""
    fun getRememberedPassword(): String = prefs.getString("rememberPassword", "") ?: ""

    /**
     * Rebuilds the user from the flat keys. Unlike jsonToSession, a missing nombreRol gives ""
     * here, not "Indefinido".
     */
    fun getSession(): SessionUser? {
        if (!prefs.getBoolean("isLoggedIn", false)) return null

        val permAccionesStr = prefs.getString("permisosAcciones", "") ?: ""
        val permAcciones = mutableMapOf<String, List<String>>()
        if (permAccionesStr.isNotEmpty()) {
            permAccionesStr.split(";").forEach { segment ->
                val parts = segment.split(":")
                if (parts.size == 2) {
                    permAcciones[parts[0]] = parts[1].split(",").filter { it.isNotBlank() }
                }
            }
        }

        return SessionUser(
            id = prefs.getInt("id", 0),
            username = prefs.getString("username", "") ?: "",
            email = prefs.getString("email", "") ?: "",
            idRol = prefs.getInt("idRol", 0),
            nombreRol = prefs.getString("nombreRol", "") ?: "",
            idBodega = prefs.getInt("idBodega", 0),
            permisosIds = prefs.getString("permisosIds", "")?.split(",")?.filter { it.isNotEmpty() } ?: emptyList(),
            permisosAcciones = permAcciones,
            idEmpleado = prefs.getInt("idEmpleado", 0),
            idCliente = prefs.getInt("idCliente", 0),
            clienteNombre = prefs.getString("clienteNombre", "") ?: "",
            clienteIdentificacion = prefs.getString("clienteIdentificacion", "") ?: ""
        )
    }

    fun clearSession() {
        // The remembered values are read before the wipe, because clear() removes them along with
        // the session.
        val remember = prefs.getBoolean("rememberCredentials", false)
        val savedUser = prefs.getString("rememberUsername", "") ?: ""
        val savedPass = prefs.getString("rememberPassword", "") ?: ""
        LocalDb.clearUserScopedDataForSessionChange(appContext)
        // commit() waits until the clear is written to disk, so the remembered values put back
        // below are not lost by it.
        prefs.edit().clear().commit()
        // Only the three remember keys come back, and isLoggedIn stays unset, so getSession
        // returns null afterwards.
        if (remember) {
            prefs.edit().apply {
                putBoolean("rememberCredentials", true)
                putString("rememberUsername", savedUser)
                putString("rememberPassword", savedPass)
                apply()
            }
        }
    }
}
