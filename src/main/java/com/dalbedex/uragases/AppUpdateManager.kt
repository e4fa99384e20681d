/*
 * Tracks whether the installed build is still enabled on the server and, when it is not, keeps an
 * update prompt available across restarts and offline starts. checkServerVersion queries the
 * server off the main thread. It then writes either an "active" JSON snapshot, clearing any
 * pending update and downloaded APK, or a "pending update" snapshot, clearing the active one. All
 * of this lives in one private SharedPreferences file. When the request fails, the last pending
 * snapshot is replayed through getPendingUpdate, which yields nothing while an active snapshot
 * exists. downloadedApkUri hands back a downloaded APK only while it belongs to the current
 * pending update's latest version.
 */
package com.dalbedex.uragases

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AppUpdateManager {
    private const val PREFS = "UragasesVersionCheck"
    private const val PENDING_UPDATE_JSON = "pending_update_json"
    private const val ACTIVE_VERSION_JSON = "active_version_json"
    private const val LAST_DOWNLOAD_VERSION = "last_download_version"
    private const val DOWNLOADED_APK_URI = "downloaded_apk_uri"
    private const val DOWNLOADED_APK_VERSION = "downloaded_apk_version"

    @Volatile private var lastServerVersionCheckOk: Boolean = false

    fun wasLastServerVersionCheckSuccessful(): Boolean = lastServerVersionCheckOk

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Gives the base form used by every comparison and status check: trimmed, lowercased in
     * Locale.US so device language cannot change the result, accented vowels folded and whitespace
     * runs collapsed; for example "  Versión   V1.028 " becomes "version v1.028".
     */
    private fun normalizeVersion(value: String): String {
        return value.trim()
            .lowercase(Locale.US)
            .replace("á", "a")
            .replace("é", "e")
            .replace("í", "i")
            .replace("ó", "o")
            .replace("ú", "u")
            .replace(Regex("\\s+"), " ")
    }

    /**
     * Drops the product and "version" words and then anything other than letters, digits and dots,
     * so "appxentory version v1.028" and "Version V1.028" both compact to "v1.028".
     */
    private fun compactVersion(value: String): String {
        return normalizeVersion(value)
            .replace("appxentory", "")
            .replace("version", "")
            .replace("versión", "")
            .replace(Regex("[^a-z0-9.]+"), "")
            .trim()
    }

    /**
     * Takes the first dotted number, with an optional leading v, and removes the v; "build v1.028
     * final" yields "1.028", while "v1" has no dot and yields an empty string.
     */
    private fun extractedVersionNumber(value: String): String {
        val match = Regex("v?\\d+(?:\\.\\d+)+")
            .find(normalizeVersion(value))
        return match?.value?.removePrefix("v") ?: ""
    }

    /**
     * Tries three progressively looser comparisons and succeeds on the first match; blanks are
     * rejected at every level, so two empty or unparseable values never count as equal.
     */
    private fun versionValuesMatch(a: String, b: String): Boolean {
        val na = normalizeVersion(a)
        val nb = normalizeVersion(b)
        if (na.isNotBlank() && nb.isNotBlank() && na == nb) return true

        val ca = compactVersion(a)
        val cb = compactVersion(b)
        if (ca.isNotBlank() && cb.isNotBlank() && ca == cb) return true

        val ea = extractedVersionNumber(a)
        val eb = extractedVersionNumber(b)
        return ea.isNotBlank() && eb.isNotBlank() && ea == eb
    }

    /**
     * Accepts Spanish and English words plus "1" and "true"; a status that is neither active nor
     * inactive, such as blank, leaves the decision to the boolean flags in checkServerVersion.
     */
    private fun versionStatusIsActive(value: String): Boolean {
        val v = normalizeVersion(value)
        return v == "activa" || v == "activo" || v == "activada" || v == "activado" ||
            v == "habilitada" || v == "habilitado" || v == "1" || v == "true" ||
            v == "active" || v == "enabled" || v == "si" || v == "sí"
    }

    private fun versionStatusIsInactive(value: String): Boolean {
        val v = normalizeVersion(value)
        return v == "inactiva" || v == "inactivo" || v == "desactiva" || v == "desactivo" ||
            v == "desactivada" || v == "desactivado" ||
            v == "0" || v == "false" ||
            v == "inactive" || v == "disabled" || v == "no"
    }

    /**
     * Removes all five keys, including the active snapshot, so neither offline active state nor a
     * pending update survives.
     */
    fun clearStoredUpdate(context: Context) {
        prefs(context).edit()
            .remove(PENDING_UPDATE_JSON)
            .remove(ACTIVE_VERSION_JSON)
            .remove(LAST_DOWNLOAD_VERSION)
            .remove(DOWNLOADED_APK_URI)
            .remove(DOWNLOADED_APK_VERSION)
            .apply()
    }

    /**
     * Keeps the active snapshot; called right after it is saved so an old update prompt or APK
     * cannot reappear.
     */
    private fun clearPendingAndDownloadedApk(context: Context) {
        prefs(context).edit()
            .remove(PENDING_UPDATE_JSON)
            .remove(LAST_DOWNLOAD_VERSION)
            .remove(DOWNLOADED_APK_URI)
            .remove(DOWNLOADED_APK_VERSION)
            .apply()
    }

    private fun clearActiveVersionState(context: Context) {
        prefs(context).edit()
            .remove(ACTIVE_VERSION_JSON)
            .apply()
    }

    /**
     * Blank inputs fall back to defaults so the snapshot always has every field, and
     * updateRequired and currentActive are fixed to the values isCurrentVersionActiveOffline
     * requires.
     */
    private fun saveActiveVersionState(
        context: Context,
        currentStatus: String,
        latestVersion: String,
        latestName: String,
        apkUrl: String,
        message: String
    ) {
        val json = JSONObject()
        json.put("updateRequired", false)
        json.put("currentVersion", "appxentory version v1.028")
        json.put("currentStatus", currentStatus.ifBlank { "activa" })
        json.put("currentActive", true)
        json.put("latestVersion", latestVersion.ifBlank { "appxentory version v1.028" })
        json.put("latestName", latestName.ifBlank { latestVersion.ifBlank { "appxentory version v1.028" } })
        json.put("apkUrl", apkUrl.ifBlank { "https://downloads.example/apk/app.apk" })
        json.put("message", message.ifBlank { "Versión activa confirmada en servidor." })
        json.put("checkedAt", currentDate())
        prefs(context).edit()
            .putString(ACTIVE_VERSION_JSON, json.toString())
            .apply()
    }

    /**
     * True only when the stored snapshot says no update is needed, the build is active, and its
     * recorded version still matches the installed one; missing keys default to the failing side
     * and unreadable JSON gives false.
     */
    fun isCurrentVersionActiveOffline(context: Context): Boolean {
        val raw = prefs(context).getString(ACTIVE_VERSION_JSON, "").orEmpty()
        if (raw.isBlank()) return false
        return try {
            val json = JSONObject(raw)
            !json.optBoolean("updateRequired", true) &&
                json.optBoolean("currentActive", false) &&
                versionValuesMatch(json.optString("currentVersion", ""), "appxentory version v1.028")
        } catch (_: Exception) {
            false
        }
    }

    private fun savePendingUpdate(context: Context, check: AppVersionCheck) {
        val json = JSONObject()
        json.put("updateRequired", check.updateRequired)
        json.put("currentVersion", check.currentVersion)
        json.put("currentStatus", check.currentStatus)
        json.put("currentActive", check.currentActive)
        json.put("latestVersion", check.latestVersion)
        json.put("latestName", check.latestName)
        json.put("apkUrl", check.apkUrl)
        json.put("message", check.message)
        json.put("checkedAt", currentDate())
        // Derived at save time so getPendingUpdate can rely on it later without re-evaluating the
        // other flags.
        json.put("serverConfirmedInactive", check.updateRequired && !check.currentActive)

        prefs(context).edit()
            .putString(PENDING_UPDATE_JSON, json.toString())
            .apply()
    }

    /**
     * An active snapshot always wins over a pending one. A stored update is returned only if it
     * was recorded for this same installed version, marks it inactive and has updateRequired true;
     * after an upgrade the old record is ignored because its currentVersion no longer matches.
     */
    fun getPendingUpdate(context: Context): AppVersionCheck? {
        if (isCurrentVersionActiveOffline(context)) return null

        val raw = prefs(context).getString(PENDING_UPDATE_JSON, "").orEmpty()
        if (raw.isBlank()) return null
        return try {
            val json = JSONObject(raw)
            val installedVersion = json.optString("currentVersion", "")
            val sameInstalledVersion = versionValuesMatch(installedVersion, "appxentory version v1.028")
            val confirmedInactive = json.optBoolean("serverConfirmedInactive", false) ||
                (!json.optBoolean("currentActive", false) && json.optBoolean("updateRequired", false))
            if (!sameInstalledVersion || !confirmedInactive || !json.optBoolean("updateRequired", false)) return null

            // Covers both a missing key and a stored empty string.
            val apkUrl = json.optString("apkUrl", "https://downloads.example/apk/app.apk")
                .ifBlank { "https://downloads.example/apk/app.apk" }
            AppVersionCheck(
                updateRequired = true,
                currentVersion = "appxentory version v1.028",
                currentStatus = json.optString("currentStatus", "inactiva"),
                currentActive = false,
                latestVersion = json.optString("latestVersion", "appxentory version v1.028"),
                latestName = json.optString("latestName", json.optString("latestVersion", "appxentory version v1.028")),
                apkUrl = apkUrl,
                message = json.optString("message", "Debe actualizar la aplicación porque esta versión está desactivada en el servidor.")
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns null when the server confirms the build active, otherwise an update-required result
     * that is also persisted. Any failure, including an error status or a response without status
     * fields, falls back to the last stored pending update.
     */
    suspend fun checkServerVersion(context: Context): AppVersionCheck? = withContext(Dispatchers.IO) {
        val defaultApkUrl = "https://downloads.example/apk/app.apk"
        val currentVersion = "appxentory version v1.028"

        try {
            val res = ServerApi.get(
                "check_version",
                mapOf(
                    "version" to currentVersion,
                    "nombre_version" to currentVersion,
                    "installed_version" to currentVersion
                )
            )
            // A response with no status key is treated as success.
            if (res.optString("status", "success").equals("error", true)) {
                throw Exception(res.optString("error", "El servidor no pudo verificar la versión."))
            }

            val data = res.optJSONObject("data") ?: res
            // Without one of these keys the state of the installed build is unknown, so it is
            // handled like a network failure rather than as inactive.
            val hasRequiredStatus = data.has("update_required") || data.has("current_active") ||
                data.has("installed_active")
            if (!hasRequiredStatus) {
                throw Exception("La respuesta de versión no confirmó el estado real de la APK instalada.")
            }

            lastServerVersionCheckOk = true
            val currentStatus = data.optString("current_status", "")
            // Each flag falls back to a related one when absent: foundByServer uses
            // matching_versions_count > 0, currentActive defaults to installed_active, and
            // update_required defaults to true only when both active flags are false.
            val foundByServer = data.optBoolean("installed_found", data.optInt("matching_versions_count", 0) > 0)
            val serverInstalledActive = data.optBoolean("installed_active", data.optBoolean("current_active", false))
            val currentActive = data.optBoolean("current_active", serverInstalledActive)
            val currentMarkedInactive = data.optBoolean("update_required", !serverInstalledActive && !currentActive)
            val currentStatusActive = versionStatusIsActive(currentStatus)
            val currentStatusInactive = versionStatusIsInactive(currentStatus)
            // Every signal must agree. With installed_found true, installed_active true,
            // update_required false and current_status "Activa" this is true; changing
            // current_status to "desactivada" or installed_found to false makes it false and leads
            // to the update path.
            val currentVersionActive = !currentMarkedInactive && !currentStatusInactive && serverInstalledActive && currentActive && foundByServer

            val latestVersion = data.optString("latest_version", "")
            val latestName = data.optString("latest_name", latestVersion)
            val apkUrl = data.optString("download_button_url", data.optString("download_url", data.optString("apk_url", defaultApkUrl)))
                .ifBlank { defaultApkUrl }

            // The snapshot is saved before pending data is cleared, and null tells the caller that
            // no update is needed.
            if (currentVersionActive && (currentStatusActive || serverInstalledActive || currentActive)) {
                saveActiveVersionState(
                    context = context,
                    currentStatus = currentStatus,
                    latestVersion = latestVersion,
                    latestName = latestName,
                    apkUrl = apkUrl,
                    message = data.optString("message", "Versión activa confirmada en servidor.")
                )
                clearPendingAndDownloadedApk(context)
                return@withContext null
            }

            // Must run before the pending update is saved, because getPendingUpdate returns null
            // whenever an active snapshot is present and would hide it.
            clearActiveVersionState(context)

            // For example, a blank current_status with installed_found false and
            // matching_versions_count 0 gives "no registrada".
            val status = if (currentStatus.isNotBlank()) {
                currentStatus
            } else if (!foundByServer) {
                "no registrada"
            } else {
                "inactiva"
            }

            val check = AppVersionCheck(
                updateRequired = true,
                currentVersion = currentVersion,
                currentStatus = status,
                currentActive = false,
                latestVersion = latestVersion.ifBlank { currentVersion },
                latestName = latestName.ifBlank { latestVersion.ifBlank { currentVersion } },
                apkUrl = apkUrl,
                message = data.optString("message", "Debe actualizar la aplicación porque esta versión está desactivada en el servidor.")
            )
            savePendingUpdate(context, check)
            check
        } catch (_: Exception) {
            lastServerVersionCheckOk = false
            // Sin conexión no se desactiva el chequeo de versión. Si la app inicia sin internet,
            // el servidor tampoco puede responder, así que se usa la última verificación válida.
            getPendingUpdate(context)
        }
    }

    /**
     * Stores the URI together with the version it was downloaded for, which downloadedApkUri later
     * checks.
     */
    fun saveDownloadedApk(context: Context, latestVersion: String, uri: Uri) {
        prefs(context).edit()
            .putString(DOWNLOADED_APK_VERSION, latestVersion)
            .putString(DOWNLOADED_APK_URI, uri.toString())
            .apply()
    }

    /**
     * Returns a URI only while a pending update exists and the stored download version equals its
     * latestVersion as a plain string (not through versionValuesMatch), so a file fetched for an
     * earlier latest version is not offered.
     */
    fun downloadedApkUri(context: Context): Uri? {
        val update = getPendingUpdate(context) ?: return null
        val prefs = prefs(context)
        if (prefs.getString(DOWNLOADED_APK_VERSION, "").orEmpty() != update.latestVersion) return null
        val raw = prefs.getString(DOWNLOADED_APK_URI, "").orEmpty()
        return if (raw.isNotBlank()) Uri.parse(raw) else null
    }
}
