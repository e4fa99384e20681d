/*
 * Keeps the app's offline data as one JSON file per table key in a local folder, with an in-memory
 * copy, a per-key lock and a per-key version counter for each key. Sync-down payloads are first
 * reduced to what the session may see: buildSyncScope collects allowed ids, scopeSyncArray filters
 * each table, and saveConfig writes the result. Pending actions live in a separate
 * pending_actions.json with their own lock and memory copy, and they are replaced, retried or
 * removed by id or client_sync_id. An install token and a stored cache schema version are checked
 * against current values, and a mismatch purges caches and drops pending actions that mirror
 * server user tables.
 */
package com.dalbedex.uragases

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import android.os.SystemClock
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A singleton, so every field below is process-wide state shared by all threads; each
 * read-modify-write path takes one of the locks declared here.
 */
object LocalDb {
    /**
     * Joined with the install token to name SharedPreferences files; purgeAllConfigCaches deletes
     * every prefs file whose name starts with this prefix, not just the current token's.
     */
    private const val CONFIG_PREFIX = "UR_CFG_"
    /**
     * Same scheme for action prefs; purgeUnsafePendingServerMirrorActions filters the "pending"
     * entry of every prefs file with this prefix.
     */
    private const val ACTION_PREFIX = "UR_ACT_"
    private const val LOCAL_JSON_FOLDER_NAME = "URAGASES_DATA_LOCAL"
    private const val IDENTITY_PREFS = "UragasesInstallIdentity"
    private const val INSTALL_TOKEN_KEY = "install_token"
    private const val FIRST_INSTALL_KEY = "first_install_time"
    internal const val LAST_SYNC_FILE_KEY = "last_sync_down"
    private const val CACHE_SCHEMA_PREFS = "UragasesCacheSchema"
    private const val CACHE_SCHEMA_VERSION_KEY = "cache_schema_version"
    /**
     * Compared for plain equality with the stored value in enforceFreshServerCachePolicy, so any
     * change to this constant, up or down, triggers one full purge on the next call.
     */
    private const val CACHE_SCHEMA_VERSION = 2026071702L
    private const val CACHE_SCOPE_SIGNATURE_KEY = "cache_scope_signature"
    private const val PENDING_ACTIONS_FILE_NAME = "pending_actions.json"
    private const val DASHBOARD_SUMMARY_CACHE_KEY = "offline_dashboard_summaries"
    private const val CARTERA_OVERVIEW_CACHE_KEY = "offline_cartera_overviews"
    private const val LAST_COMPACT_SYNC_MILLIS = "last_compact_sync_millis"
    private const val LAST_CACHE_TRIM_MILLIS = "last_cache_trim_millis"
    /**
     * One hour in milliseconds, the minimum gap between two trimLocalCachesForPerformance runs.
     */
    private const val MIN_CACHE_TRIM_INTERVAL_MS = 3600000L

    /**
     * Pending actions whose payload table is in this set, or whose action is save_system_user, are
     * dropped during purges; addAction rejects wp_users outright.
     */
    private val SERVER_MIRROR_TABLES_TO_PURGE = setOf("clientes", "wp_users")
    /**
     * The summary snapshot keys are blanked together with the user-scoped tables whenever the
     * session scope changes.
     */
    private val LOCAL_SUMMARY_CACHE_KEYS = setOf(DASHBOARD_SUMMARY_CACHE_KEY, CARTERA_OVERVIEW_CACHE_KEY)
    /**
     * These tables are blanked when the scope signature changes; on sync-down for a user for whom
     * isAdminUser is false, an empty server array is trusted here and a missing array clears the
     * table. prestamos_pendientes is not in getCacheTables, so only the scope clears touch it.
     */
    private val USER_SCOPED_CACHE_TABLES = setOf(
        "abonos",
        "cartera",
        "cartera_cuotas",
        "clientes",
        "empleados",
        "inventario_actual",
        "movimientos_inv",
        "pedidos_entregas",
        "pedidos_pendientes",
        "precios_zona",
        "ventas",
        "ventas_detalle",
        "ventas_vacios_recibidos",
        "ventas_firmas",
        "liquidaciones_dia",
        "liquidaciones_soportes",
        "liquidaciones_abonos",
        "ug_gastos",
        "prestamos_pendientes"
    )
    
    /**
     * Last known JSON text per key; getConfig returns it without touching disk, so a file changed
     * by anything other than saveConfig is not seen until the entry is removed or the map cleared.
     */
    private val configMemory = ConcurrentHashMap<String, String>()
    /**
     * lastModified of the file when it was last loaded or saved, or -1 when the file was missing.
     */
    private val configMemoryStamp = ConcurrentHashMap<String, Long>()
    /**
     * A counter per key that only grows: it goes up on every save, first load and clear. A key
     * never seen reads as 0.
     */
    private val configVersions = ConcurrentHashMap<String, AtomicLong>()
    /**
     * One monitor per key, created on first use and kept forever; synchronized is reentrant, so
     * upsertRow and mergeRowsCapped can call getConfig and saveConfig while already holding it.
     */
    private val configLocks = ConcurrentHashMap<String, Any>()
    /**
     * Keyed by absolute path, so two keys that map to the same file name still share one lock in
     * writeJsonFile.
     */
    private val fileLocks = ConcurrentHashMap<String, Any>()
    /**
     * elapsedRealtime of the last media scan per path, used by scanPath to throttle scans.
     */
    private val mediaScanTimes = ConcurrentHashMap<String, Long>()
    /**
     * Guards pending_actions.json and pendingActionsMemory so that read-modify-write cycles on the
     * queue do not interleave.
     */
    private val pendingActionsLock = Any()
    private val localFolderLock = Any()
    internal val flushingPending = AtomicBoolean(false)

    /**
     * Returned by loadSummarySnapshot; data is a fresh copy and day is cut to its first 10
     * characters.
     */
    data class SummarySnapshot(
        val data: JSONObject,
        val day: String,
        val savedAt: String
    )

    /**
     * getOrPut on a ConcurrentMap goes through putIfAbsent, so two racing callers end up with the
     * same lock object even if both create one.
     */
    private fun configLock(key: String): Any = configLocks.getOrPut(key) { Any() }

    /**
     * Returns the new value; the first bump of an unseen key yields 1.
     */
    private fun bumpConfigVersion(key: String): Long = configVersions.getOrPut(key) { AtomicLong(0L) }.incrementAndGet()

    /**
     * Callers can compare this with an earlier value, for example from getConfigSnapshot, to tell
     * whether the key was saved, loaded or cleared since then.
     */
    fun getConfigVersion(key: String): Long = configVersions[key]?.get() ?: 0L

    /**
     * Sets of ids allowed for the session, derived from the payload by buildSyncScope;
     * scopeSyncArray uses them to keep child rows whose parent is in scope.
     */
    private data class SyncScope(
        val clientIds: Set<String>,
        val saleIds: Set<String>,
        val carteraIds: Set<String>,
        val liquidationIds: Set<String>
    )

    /**
     * Returns 0 when the package lookup throws; resetRestoredCacheIfFreshInstall then sees 0 and
     * compares it like any other value.
     */
    private fun packageFirstInstallTime(context: Context): Long {
        return runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        }.getOrDefault(0L)
    }

    /**
     * Reuses the stored token only while the stored install time equals the package's current one.
     * A reinstall changes firstInstallTime, so a new 32-character hex token is made and prefsName
     * points to new prefs names; commit() makes the new pair durable before returning.
     */
    private fun installToken(context: Context): String {
        val prefs = context.getSharedPreferences(IDENTITY_PREFS, Context.MODE_PRIVATE)
        val installTime = packageFirstInstallTime(context)
        val storedInstallTime = prefs.getLong(FIRST_INSTALL_KEY, 0L)
        val storedToken = prefs.getString(INSTALL_TOKEN_KEY, "").orEmpty()

        // Cambia cuando la app se desinstala/reinstala. Dura entre cierres y actualizaciones.
        if (storedToken.isNotBlank() && storedInstallTime == installTime) return storedToken

        val newToken = java.util.UUID.randomUUID().toString().replace("-", "")
        prefs.edit()
            .putLong(FIRST_INSTALL_KEY, installTime)
            .putString(INSTALL_TOKEN_KEY, newToken)
            .commit()
        return newToken
    }

    /**
     * For example CONFIG_PREFIX plus token abc gives "UR_CFG_abc"; every call may rotate the token
     * through installToken.
     */
    private fun prefsName(context: Context, prefix: String): String = prefix + installToken(context)

    private fun schemaPrefs(context: Context) = context.getSharedPreferences(CACHE_SCHEMA_PREFS, Context.MODE_PRIVATE)

    private const val MIN_COMPACT_SYNC_INTERVAL_MS = 15L * 60L * 1000L

    /**
     * The order of this list is the order saveSyncDownPayload processes tables in. Tables here
     * that have no branch in scopeSyncArray, such as bodegas or marcas, are stored unfiltered for
     * every user.
     */
    fun getCacheTables(): List<String> = listOf(
        "abonos",
        "bodegas",
        "cartera",
        "clientes",
        "empleados",
        "inventario_actual",
        "marcas",
        "movimientos_inv",
        "pedidos_entregas",
        "pedidos_pendientes",
        "permisos",
        "precios_zona",
        "presentaciones_cilindros",
        "proveedores",
        "tbl_rol",
        "ventas",
        "ventas_detalle",
        "ventas_vacios_recibidos",
        "cartera_cuotas",
        "liquidaciones_dia",
        "liquidaciones_soportes",
        "liquidaciones_abonos",
        "ug_gastos",
        "ug_puc_cuentas",
        "version"
    )

    /**
     * Returns the shared set itself, typed as read-only.
     */
    fun userScopedTableNames(): Set<String> = USER_SCOPED_CACHE_TABLES

    @Volatile
    private var cachedLocalJsonFolder: File? = null

    /**
     * Builds a signature from user id, role id, effective bodega and the trimmed, lowercased role
     * name; for example 7, 3, 12 and " Vendedor " give "7|3|12|vendedor". When it differs from the
     * stored one, including the first call when nothing is stored, every user-scoped file and
     * summary file is overwritten with "[]", its memory entry is dropped and its version bumped.
     */
    fun enforceCacheScopeForUser(context: Context, user: SessionUser) {
        val effectiveBodega = effectiveUserBodegaId(context, user)
        val signature = listOf(
            user.id,
            user.idRol,
            effectiveBodega,
            user.nombreRol.trim().lowercase(Locale.US)
        ).joinToString("|")
        val prefs = schemaPrefs(context)
        val previousSignature = prefs.getString(CACHE_SCOPE_SIGNATURE_KEY, "").orEmpty()
        if (previousSignature == signature) return

        (USER_SCOPED_CACHE_TABLES + LOCAL_SUMMARY_CACHE_KEYS).forEach { table ->
            runCatching { writeJsonFile(context, jsonFile(context, table), "[]") }
            configMemory.remove(table)
            configMemoryStamp.remove(table)
            bumpConfigVersion(table)
        }
        // Stored only after the clearing loop, so if the process dies mid-loop the next call
        // clears again; failed file writes are swallowed and do not block storing it.
        prefs.edit().putString(CACHE_SCOPE_SIGNATURE_KEY, signature).commit()
    }

    /**
     * A missing table or a non-array value gives an empty list.
     */
    private fun rowsFromSyncData(data: JSONObject, table: String): List<JSONObject> {
        return data.optJSONArray(table)?.toObjectList().orEmpty()
    }

    /**
     * Tries sources in order: the user's own bodega when isAdminUser is true (at least 0); then a
     * positive server value; then the employee row matched by employee id (only when above 0),
     * WordPress user id, or identificacion equal to the username ignoring case, if its bodega is
     * positive; then the user's own positive bodega; then the bodega whose id_usuario_responsable
     * is the user id; else 0.
     */
    private fun resolveBodegaFromSyncPayload(data: JSONObject, user: SessionUser, serverBodega: Int): Int {
        if (isAdminUser(user)) return user.idBodega.coerceAtLeast(0)
        if (serverBodega > 0) return serverBodega
        return rowsFromSyncData(data, "empleados").firstOrNull { row ->
            (user.idEmpleado > 0 && safeString(row, "id_empleado").toIntOrNull() == user.idEmpleado) ||
                safeString(row, "id_usuario_wp").toIntOrNull() == user.id ||
                safeString(row, "identificacion").trim().equals(user.username.trim(), ignoreCase = true)
        }?.let { safeString(it, "id_bodega").toIntOrNull() }?.takeIf { it > 0 }
            ?: user.idBodega.takeIf { it > 0 }
            ?: rowsFromSyncData(data, "bodegas").firstOrNull { row ->
                safeString(row, "id_usuario_responsable").toIntOrNull() == user.id
            }?.let { safeString(it, "id_bodega").toIntOrNull() }
            ?: 0
    }

    /**
     * Matches on id_cliente when the session has a positive client id. Otherwise it matches on
     * id_usuario_wp, or on identificacion compared without case to the username or to the
     * session's client identification when that is set.
     */
    private fun syncClientMatchesSession(row: JSONObject, user: SessionUser): Boolean {
        val clientId = user.idCliente
        if (clientId > 0 && safeString(row, "id_cliente") == clientId.toString()) return true
        val userId = safeString(row, "id_usuario_wp").toIntOrNull()
        val identificacion = safeString(row, "identificacion").trim()
        return userId == user.id ||
            identificacion.equals(user.username.trim(), ignoreCase = true) ||
            (user.clienteIdentificacion.isNotBlank() && identificacion.equals(user.clienteIdentificacion.trim(), ignoreCase = true))
    }

    /**
     * Order matters: sale ids depend on client ids, and cartera ids depend on both. For a user
     * with bodega 12 who is neither admin nor cliente, a client in bodega 5 with a sale in bodega
     * 12 adds that sale, and cartera rows for that sale are kept through saleIds even though the
     * client is not.
     */
    private fun buildSyncScope(data: JSONObject, user: SessionUser): SyncScope {
        val clients = rowsFromSyncData(data, "clientes")
        // When isAdminUser is true, all client ids are used. When isClienteUser is true, only rows
        // matching the session are used. Otherwise the rows of the user's positive bodega are
        // used, and with no bodega the set is empty.
        val clientIds = when {
            isAdminUser(user) -> clients.map { safeString(it, "id_cliente") }.filter { it.isNotBlank() }.toSet()
            isClienteUser(user) -> clients.filter { syncClientMatchesSession(it, user) }
                .map { safeString(it, "id_cliente") }.filter { it.isNotBlank() }.toSet()
            user.idBodega > 0 -> clients
                .filter { safeString(it, "id_bodega").toIntOrNull() == user.idBodega }
                .map { safeString(it, "id_cliente") }.filter { it.isNotBlank() }.toSet()
            else -> emptySet()
        }
        val saleIds = rowsFromSyncData(data, "ventas")
            .filter { row ->
                when {
                    isAdminUser(user) -> true
                    isClienteUser(user) -> clientIds.contains(safeString(row, "id_cliente"))
                    user.idBodega > 0 -> safeString(row, "id_bodega").toIntOrNull() == user.idBodega ||
                        clientIds.contains(safeString(row, "id_cliente"))
                    else -> false
                }
            }
            .map { safeString(it, "id_venta") }.filter { it.isNotBlank() }.toSet()
        // The bodega test applies only when isClienteUser is false; a cliente user reaches cartera
        // only through its client or sale ids.
        val carteraIds = rowsFromSyncData(data, "cartera")
            .filter { row ->
                isAdminUser(user) ||
                    (!isClienteUser(user) && user.idBodega > 0 &&
                        safeString(row, "id_bodega").toIntOrNull() == user.idBodega) ||
                    clientIds.contains(safeString(row, "id_cliente")) ||
                    saleIds.contains(safeString(row, "id_venta"))
            }
            .map { safeString(it, "id_cartera") }.filter { it.isNotBlank() }.toSet()
        // Only bodega matching is used, so when isAdminUser is false and there is no positive
        // bodega this set is empty.
        val liquidationIds = rowsFromSyncData(data, "liquidaciones_dia")
            .filter { row ->
                isAdminUser(user) ||
                    (user.idBodega > 0 && safeString(row, "id_bodega").toIntOrNull() == user.idBodega)
            }
            .map { safeString(it, "id_liquidacion") }.filter { it.isNotBlank() }.toSet()
        return SyncScope(clientIds, saleIds, carteraIds, liquidationIds)
    }

    /**
     * When isAdminUser is true, rows are only normalized. Otherwise usesBodegaScope is false for
     * cliente users and for users without a positive bodega. The tables that filter only by bodega
     * then become empty, and the rest keep just rows linked through the SyncScope ids.
     */
    private fun scopeSyncArray(table: String, source: JSONArray, user: SessionUser, scope: SyncScope): JSONArray {
        if (isAdminUser(user)) return normalizeCacheArray(table, source)
        val bodegaId = user.idBodega
        val usesBodegaScope = bodegaId > 0 && !isClienteUser(user)
        fun rowBodega(row: JSONObject) = safeString(row, "id_bodega").toIntOrNull()
        fun bodegaMatch(row: JSONObject) = usesBodegaScope && rowBodega(row) == bodegaId
        var rows = source.toObjectList()
        // Tables with no branch here, such as bodegas or permisos, pass through unchanged.
        rows = when (table) {
            "clientes" -> rows.filter { scope.clientIds.contains(safeString(it, "id_cliente")) }
            "pedidos_pendientes", "ventas" -> rows.filter { bodegaMatch(it) || scope.clientIds.contains(safeString(it, "id_cliente")) }
            "empleados", "precios_zona", "inventario_actual", "ug_gastos", "liquidaciones_dia" ->
                if (usesBodegaScope) rows.filter { bodegaMatch(it) } else emptyList()
            "liquidaciones_soportes", "liquidaciones_abonos" -> if (usesBodegaScope) rows.filter {
                bodegaMatch(it) || scope.liquidationIds.contains(safeString(it, "id_liquidacion"))
            } else emptyList()
            "ventas_firmas", "ventas_detalle", "ventas_vacios_recibidos" ->
                rows.filter { bodegaMatch(it) || scope.saleIds.contains(safeString(it, "id_venta")) }
            "movimientos_inv" -> if (usesBodegaScope) rows.filter {
                // An inventory movement is kept when the user's bodega is either its origin or its
                // destination.
                safeString(it, "id_bodega_origen").toIntOrNull() == bodegaId ||
                    safeString(it, "id_bodega_destino").toIntOrNull() == bodegaId
            } else emptyList()
            "abonos" -> if (usesBodegaScope) rows.map { row ->
                JSONObject(row.toString()).apply {
                    // Rows are copied before the missing or zero id_bodega is filled in, so the
                    // payload's objects stay untouched; abonos rows are never dropped by this
                    // branch.
                    if ((safeString(this, "id_bodega").toIntOrNull() ?: 0) == 0) put("id_bodega", bodegaId)
                }
            } else rows
            "cartera_cuotas" -> rows.filter {
                bodegaMatch(it) || scope.carteraIds.contains(safeString(it, "id_cartera")) ||
                    scope.saleIds.contains(safeString(it, "id_venta"))
            }
            "pedidos_entregas" -> rows.filter { bodegaMatch(it) || scope.clientIds.contains(safeString(it, "id_cliente")) }
            "cartera" -> rows.filter { bodegaMatch(it) || scope.carteraIds.contains(safeString(it, "id_cartera")) }
            else -> rows
        }
        // Also drops any entry that is not a JSON object.
        return normalizeCacheArray(table, JSONArray(rows))
    }

    // Usa Documentos/URAGASES_DATA_LOCAL si se puede escribir; si no, la carpeta propia de la app.
    fun ensureLocalJsonFolder(context: Context): File {
        // Double-checked locking over the volatile field: the first folder chosen is kept for the
        // life of the process. If the public Documents folder is not writable, the fallback's own
        // probe result is ignored and it is used anyway.
        cachedLocalJsonFolder?.let { return it }
        synchronized(localFolderLock) {
            cachedLocalJsonFolder?.let { return it }
            val publicFolder = runCatching {
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), LOCAL_JSON_FOLDER_NAME)
            }.getOrNull()

            val selectedFolder = if (publicFolder != null && isFolderUsable(publicFolder)) {
                publicFolder
            } else {
                val fallbackBase = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: context.filesDir
                File(fallbackBase, LOCAL_JSON_FOLDER_NAME).also { isFolderUsable(it) }
            }
            cachedLocalJsonFolder = selectedFolder
            scanPath(context, selectedFolder, force = true)
            return selectedFolder
        }
    }

    /**
     * Creates the folder if needed and proves it writable by writing and deleting a probe file;
     * any exception, including a missing permission, gives false.
     */
    private fun isFolderUsable(dir: File): Boolean {
        return runCatching {
            if (!dir.exists()) dir.mkdirs()
            dir.isDirectory && File(dir, ".uragases_probe").also { probe ->
                probe.writeText("ok", Charsets.UTF_8)
                probe.delete()
            }.let { true }
        }.getOrDefault(false)
    }

    /**
     * Scans each path at most once per 60 seconds of elapsedRealtime, which does not jump with
     * wall-clock changes. The time is recorded before scanning, so a scan that fails is throttled
     * too; force skips the check.
     */
    private fun scanPath(context: Context, file: File, force: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        val lastScan = mediaScanTimes[file.absolutePath] ?: 0L
        if (!force && now - lastScan < 60_000L) return
        mediaScanTimes[file.absolutePath] = now
        runCatching {
            MediaScannerConnection.scanFile(
                context.applicationContext,
                arrayOf(file.absolutePath),
                null,
                null
            )
        }
    }

    /**
     * Every character outside letters, digits, underscore and hyphen becomes "_" and a blank key
     * becomes "data". For example "cartera cuotas" gives "cartera_cuotas.json" and "a.json" gives
     * "a_json.json", so "a b" and "a_b" share one file.
     */
    private fun safeJsonFileName(key: String): String {
        val clean = key.trim().replace(Regex("[^A-Za-z0-9_-]"), "_").ifBlank { "data" }
        return if (clean.endsWith(".json", ignoreCase = true)) clean else "$clean.json"
    }

    private fun jsonFile(context: Context, key: String): File {
        return File(ensureLocalJsonFolder(context), safeJsonFileName(key))
    }

    /**
     * A fixed name in the same folder, kept apart from the config keys and their memory cache.
     */
    private fun pendingActionsFile(context: Context): File {
        return File(ensureLocalJsonFolder(context), PENDING_ACTIONS_FILE_NAME)
    }

    /**
     * Null until the queue is first read; every write to the queue file also sets it, so
     * getActions reads disk only once.
     */
    @Volatile
    private var pendingActionsMemory: String? = null

    /**
     * Returns defaultValue for a missing path, a directory, blank content or any read error, so a
     * corrupt read looks like an empty table.
     */
    private fun readJsonFile(context: Context, file: File, defaultValue: String = "[]"): String {
        return try {
            if (!file.exists() || !file.isFile) defaultValue else file.readText(Charsets.UTF_8).ifBlank { defaultValue }
        } catch (_: Exception) {
            defaultValue
        }
    }

    /**
     * Writes to "name.json.tmp" and then atomically replaces the target. If the atomic move is
     * refused, it deletes the old file and renames; if the rename also fails, it writes the target
     * in place and removes the temp file. Errors are logged and rethrown, so callers that must not
     * fail wrap it in runCatching.
     */
    private fun writeJsonFile(context: Context, file: File, data: String) {
        val lock = fileLocks.getOrPut(file.absolutePath) { Any() }
        synchronized(lock) {
            try {
                file.parentFile?.let { if (!it.exists()) it.mkdirs() }
                val tmp = File(file.absolutePath + ".tmp")
                tmp.writeText(data, Charsets.UTF_8)
                var replaced = false
                try {
                    java.nio.file.Files.move(
                        tmp.toPath(),
                        file.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE
                    )
                    replaced = true
                } catch (ignored: Exception) {
                    // Fallback automático si el sistema no acepta movimiento atómico.
                }
                if (!replaced) {
                    // If the old file cannot be deleted, this throws before touching it, so the
                    // previous content stays readable.
                    if (file.exists() && !file.delete()) throw IOException("No se pudo reemplazar ${file.name}")
                    if (!tmp.renameTo(file)) {
                        // A direct write is not atomic; a crash here can leave a partial file,
                        // which readJsonFile then returns as is.
                        file.writeText(data, Charsets.UTF_8)
                        tmp.delete()
                    }
                }
                // Throttled, so frequent saves of one table trigger at most one media scan per
                // minute.
                scanPath(context, file)
            } catch (e: Exception) {
                Log.e("LOCAL_DB", "No se pudo escribir JSON local ${file.name}: ${e.message}", e)
                throw e
            }
        }
    }

    /**
     * Text that starts and ends with matching brackets is kept without parsing. Only text with a
     * bracket at one end is parsed: "[1,2" fails and gives "[]", while "{\"a\":1} " gives
     * "{\"a\":1}". Blank text gives "[]" and any other text is kept trimmed.
     */
    private fun normalizeJsonData(data: String): String {
        val clean = data.trim()
        return when {
            clean.isBlank() -> "[]"
            clean.startsWith("[") && clean.endsWith("]") -> clean
            clean.startsWith("{") && clean.endsWith("}") -> clean
            clean.startsWith("[") -> runCatching { JSONArray(clean).toString() }.getOrDefault("[]")
            clean.startsWith("{") -> runCatching { JSONObject(clean).toString() }.getOrDefault("{}")
            else -> clean
        }
    }

    /**
     * Lists the XML files under the app's shared_prefs folder and strips ".xml", giving an empty
     * list if the folder cannot be read.
     */
    private fun sharedPrefsNames(context: Context): List<String> {
        return runCatching {
            val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
            prefsDir.listFiles()?.map { it.name.removeSuffix(".xml") }.orEmpty()
                .filter { it.isNotBlank() }
        }.getOrDefault(emptyList())
    }

    /**
     * Clearing and deleting run as separate steps, so if deleting fails the file is at least
     * emptied.
     */
    private fun deletePrefsByName(context: Context, name: String) {
        runCatching { context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit() }
        runCatching { context.deleteSharedPreferences(name) }
    }

    /**
     * Deletes every UR_CFG_ prefs file, including the one for the current token, and the legacy
     * names. It then deletes the JSON file of every cache table, summary key and the last-sync
     * key. Files for keys outside these lists, and pending_actions.json, stay on disk.
     */
    private fun purgeAllConfigCaches(context: Context) {
        val legacyPrefKeys = setOf(
            "UragasesConfig",
            "UragasesCache",
            "UragasesLocalDb",
            "UragasesLocalData",
            "UragasesOfflineDb",
            "UragasesData",
            "LocalDb",
            "UR_CFG"
        )

        (sharedPrefsNames(context) + prefsName(context, CONFIG_PREFIX))
            .distinct()
            .filter { it.startsWith(CONFIG_PREFIX) || it in legacyPrefKeys }
            .forEach { deletePrefsByName(context, it) }

        (getCacheTables() + LOCAL_SUMMARY_CACHE_KEYS + LAST_SYNC_FILE_KEY).distinct().forEach { key ->
            runCatching { jsonFile(context, key).delete() }
        }
        // Cleared after the files are deleted, so the next getConfig reads from disk and falls
        // back to "[]".
        configMemory.clear()
        configMemoryStamp.clear()
        // Every known key gets a new version, so anyone holding an older version number sees the
        // purge as a change.
        configVersions.keys.forEach { bumpConfigVersion(it) }
        scanPath(context, ensureLocalJsonFolder(context))
    }

    /**
     * Malformed input gives an empty array; entries that are not objects are dropped too, because
     * only kept objects are copied to the result.
     */
    private fun filterPendingServerMirrorActions(raw: String): JSONArray {
        val actions = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        val filtered = JSONArray()
        for (i in 0 until actions.length()) {
            val item = actions.optJSONObject(i) ?: continue
            val payload = item.optJSONObject("payload") ?: JSONObject()
            val table = payload.optString("table")
            val action = item.optString("action")
            val mustRemove = table in SERVER_MIRROR_TABLES_TO_PURGE || action == "save_system_user"
            if (!mustRemove) filtered.put(item)
        }
        return filtered
    }

    /**
     * Filters the queue file and its memory copy, then the "pending" string in every UR_ACT_ prefs
     * file. Each part runs in its own runCatching, so one failing source does not stop the others.
     */
    private fun purgeUnsafePendingServerMirrorActions(context: Context) {
        runCatching {
            val file = pendingActionsFile(context)
            val safeActions = filterPendingServerMirrorActions(readJsonFile(context, file, "[]"))
            writeJsonFile(context, file, safeActions.toString())
            pendingActionsMemory = safeActions.toString()
        }

        (sharedPrefsNames(context).filter { it.startsWith(ACTION_PREFIX) } + prefsName(context, ACTION_PREFIX))
            .distinct()
            .forEach { prefsName ->
                runCatching {
                    val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    val raw = prefs.getString("pending", "[]").orEmpty()
                    prefs.edit().putString("pending", filterPendingServerMirrorActions(raw).toString()).commit()
                }
            }
    }

    /**
     * On first run the stored value is 0, which never equals the constant, so the first run always
     * purges. The new version is committed only after both purges, so a crash in between repeats
     * them.
     */
    fun enforceFreshServerCachePolicy(context: Context) {
        ensureLocalJsonFolder(context)
        val prefs = schemaPrefs(context)
        val savedVersion = prefs.getLong(CACHE_SCHEMA_VERSION_KEY, 0L)
        if (savedVersion == CACHE_SCHEMA_VERSION) return

        purgeAllConfigCaches(context)
        purgeUnsafePendingServerMirrorActions(context)
        prefs.edit().putLong(CACHE_SCHEMA_VERSION_KEY, CACHE_SCHEMA_VERSION).commit()
    }

    /**
     * Goes through saveConfig, so the write is skipped when memory already holds "[]" and the file
     * exists.
     */
    fun clearTableCache(context: Context, table: String) {
        if (table == "wp_users") return
        saveConfig(context, table, "[]")
    }

    /**
     * Same clearing as a scope change, but it also removes the stored signature, so the next
     * enforceCacheScopeForUser always clears again. It also empties LocalRowsMemoryCache.
     */
    fun clearUserScopedDataForSessionChange(context: Context) {
        (USER_SCOPED_CACHE_TABLES + LOCAL_SUMMARY_CACHE_KEYS).forEach { table ->
            runCatching { writeJsonFile(context, jsonFile(context, table), "[]") }
            configMemory.remove(table)
            configMemoryStamp.remove(table)
            bumpConfigVersion(table)
        }
        runCatching { schemaPrefs(context).edit().remove(CACHE_SCOPE_SIGNATURE_KEY).commit() }
        LocalRowsMemoryCache.entries.clear()
    }

    /**
     * Each step has its own runCatching, so a failure in one still lets the later ones run. Every
     * child of the chosen folder is deleted, even if it is the shared public Documents folder, and
     * both cache dirs are deleted too; the identity and schema prefs are left alone.
     */
    fun clearAllLocalContentForReset(context: Context) {
        runCatching { purgeAllConfigCaches(context) }
        runCatching { pendingActionsFile(context).delete() }
        pendingActionsMemory = null
        runCatching {
            ensureLocalJsonFolder(context).listFiles()?.forEach { child ->
                if (child.isDirectory) child.deleteRecursively() else child.delete()
            }
        }
        runCatching { context.cacheDir.deleteRecursively() }
        runCatching { context.externalCacheDir?.deleteRecursively() }
        LocalRowsMemoryCache.entries.clear()
    }

    /**
     * Replaces every stored item whose key fields all equal the row's trimmed, non-blank values;
     * otherwise the row is appended. A row with any blank key field never matches, so it is always
     * appended, and items that are not objects are dropped when the array is rebuilt.
     */
    fun upsertRow(context: Context, table: String, row: JSONObject, keyFields: List<String>) {
        if (table == "wp_users" || keyFields.isEmpty()) return
        synchronized(configLock(table)) {
            val arr = runCatching { JSONArray(getConfig(context, table)) }.getOrDefault(JSONArray())
            val out = JSONArray()
            var found = false
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                // With keyFields ["id_venta"] and row id_venta "5", every stored item with "5" is
                // replaced by this same row.
                if (keyFields.all { key -> item.optString(key).trim() == row.optString(key).trim() && row.optString(key).trim().isNotBlank() }) {
                    out.put(row)
                    found = true
                } else {
                    out.put(item)
                }
            }
            if (!found) out.put(row)
            saveConfig(context, table, out.toString())
        }
    }

    /**
     * Changes the source objects in place: estado_cilindro in inventory and movement rows is
     * rewritten through estadoCilindroLabel.
     */
    private fun normalizeCacheArray(table: String, arr: JSONArray): JSONArray {
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val item = arr.opt(i)
            if (item !is JSONObject) continue
            if ((table == "inventario_actual" || table == "movimientos_inv") && item.has("estado_cilindro")) {
                val rawState = item.optString("estado_cilindro", "")
                item.put("estado_cilindro", estadoCilindroLabel(rawState))
            }
            out.put(item)
        }
        return out
    }

    /**
     * Only inventario_actual and movimientos_inv arrays are parsed again; if parsing fails, the
     * text from normalizeJsonData is kept.
     */
    private fun normalizeConfigForTable(key: String, data: String): String {
        val clean = normalizeJsonData(data)
        if ((key != "inventario_actual" && key != "movimientos_inv") || !clean.trim().startsWith("[")) return clean
        return runCatching { normalizeCacheArray(key, JSONArray(clean)).toString() }.getOrDefault(clean)
    }

    /**
     * Normalization runs outside the lock. Inside it, an unchanged value is skipped only when the
     * file still exists, so a deleted file is written again. If writeJsonFile throws, memory and
     * version stay as before and the exception reaches the caller.
     */
    fun saveConfig(context: Context, key: String, data: String) {
        if (key == "wp_users") return
        val normalized = normalizeConfigForTable(key, data)
        synchronized(configLock(key)) {
            val file = jsonFile(context, key)
            val unchanged = configMemory[key] == normalized && file.exists()
            if (unchanged) return
            writeJsonFile(context, file, normalized)
            configMemory[key] = normalized
            configMemoryStamp[key] = if (file.exists()) file.lastModified() else -1L
            bumpConfigVersion(key)
        }
    }

    /**
     * The fast path reads memory without the lock; the second check inside the lock stops two
     * threads from both loading. Loading bumps the version, so the first read of a key changes its
     * version, and a missing file is cached as "[]".
     */
    fun getConfig(context: Context, key: String): String {
        if (key == "wp_users") return "[]"
        configMemory[key]?.let { return it }
        synchronized(configLock(key)) {
            configMemory[key]?.let { return it }
            val file = jsonFile(context, key)
            val value = readJsonFile(context, file, "[]")
            configMemory[key] = value
            configMemoryStamp[key] = if (file.exists() && file.isFile) file.lastModified() else -1L
            bumpConfigVersion(key)
            return value
        }
    }

    data class ConfigSnapshot(val data: String, val version: Long)

    /**
     * Holding the key lock makes the text and the version a matching pair against saveConfig,
     * which takes the same lock.
     */
    fun getConfigSnapshot(context: Context, key: String): ConfigSnapshot {
        synchronized(configLock(key)) {
            return ConfigSnapshot(getConfig(context, key), getConfigVersion(key))
        }
    }

    /**
     * A negative bodega is stored as 0, so user 7, role 3, bodega -2 gives "7|3|0".
     */
    private fun summaryScopeKey(user: SessionUser, idBodega: Int): String {
        return "${user.id}|${user.idRol}|${idBodega.coerceAtLeast(0)}"
    }

    /**
     * Stores one wrapper per scope key inside a single JSON object. A missing file reads as "[]",
     * which fails JSONObject parsing, so the first save starts from an empty object.
     */
    private fun saveSummarySnapshot(
        context: Context,
        storageKey: String,
        scopeKey: String,
        day: String,
        data: JSONObject
    ) {
        synchronized(configLock(storageKey)) {
            val root = runCatching { JSONObject(getConfig(context, storageKey)) }.getOrElse { JSONObject() }
            val wrapper = JSONObject().apply {
                put("day", safeDateForPicker(day))
                put("saved_at", currentDate())
                put("data", JSONObject(data.toString()))
            }
            root.put(scopeKey, wrapper)

            // Conserva snapshots útiles sin dejar crecer el cache indefinidamente.
            val keys = buildList {
                val iterator = root.keys()
                while (iterator.hasNext()) add(iterator.next())
            }.sortedByDescending { key -> root.optJSONObject(key)?.let { safeString(it, "saved_at") } ?: "" }
            // Keeps the 48 newest scopes: with 50 stored, the two oldest are removed before
            // saving.
            keys.drop(48).forEach { key -> root.remove(key) }
            saveConfig(context, storageKey, root.toString())
        }
    }

    /**
     * Returns null when the stored text is not an object (such as the default "[]"), when the
     * scope is absent, or when its data is not an object.
     */
    private fun loadSummarySnapshot(context: Context, storageKey: String, scopeKey: String): SummarySnapshot? {
        synchronized(configLock(storageKey)) {
            val root = runCatching { JSONObject(getConfig(context, storageKey)) }.getOrNull() ?: return null
            val wrapper = root.optJSONObject(scopeKey) ?: return null
            val data = wrapper.optJSONObject("data") ?: return null
            return SummarySnapshot(
                data = JSONObject(data.toString()),
                day = safeString(wrapper, "day").take(10),
                savedAt = safeString(wrapper, "saved_at")
            )
        }
    }

    /**
     * Dashboard and cartera summaries use the same scope key but separate storage keys, so each
     * keeps its own 48-scope limit.
     */
    fun saveDashboardSummary(context: Context, user: SessionUser, idBodega: Int, day: String, data: JSONObject) {
        saveSummarySnapshot(context, DASHBOARD_SUMMARY_CACHE_KEY, summaryScopeKey(user, idBodega), day, data)
    }

    fun loadDashboardSummary(context: Context, user: SessionUser, idBodega: Int): SummarySnapshot? {
        return loadSummarySnapshot(context, DASHBOARD_SUMMARY_CACHE_KEY, summaryScopeKey(user, idBodega))
    }

    fun saveCarteraOverview(context: Context, user: SessionUser, idBodega: Int, day: String, data: JSONObject) {
        saveSummarySnapshot(context, CARTERA_OVERVIEW_CACHE_KEY, summaryScopeKey(user, idBodega), day, data)
    }

    fun loadCarteraOverview(context: Context, user: SessionUser, idBodega: Int): SummarySnapshot? {
        return loadSummarySnapshot(context, CARTERA_OVERVIEW_CACHE_KEY, summaryScopeKey(user, idBodega))
    }

    /**
     * Skips the payload entirely when actor_valid is false; a missing flag counts as true. Rows
     * may come under "data" or at the top level. A server session_user that parses and differs
     * from the given user is saved and used for scoping. The scope is enforced before any table is
     * written, so a scope change blanks the old tables first.
     */
    fun saveSyncDownPayload(context: Context, response: JSONObject, user: SessionUser) {
        if (!response.optBoolean("actor_valid", true)) {
            Log.w("LOCAL_DB", "sync_down ignorado porque la API no confirmó sesión válida: ${response.optString("actor_error", "")}")
            return
        }
        val data = response.optJSONObject("data") ?: response
        val sessionUserPayload = response.optJSONObject("session_user")
        val serverSession = if (sessionUserPayload != null) {
            runCatching {
                val perms = response.optJSONArray("permisos_rows")?.toObjectList()
                sessionUserFromServer(sessionUserPayload, perms ?: emptyList())
            }.getOrNull()
        } else {
            null
        }
        val scopedUser = serverSession ?: user
        if (serverSession != null && serverSession != user) {
            SessionManager(context).saveSession(serverSession)
        }
        val payloadBodega = resolveBodegaFromSyncPayload(
            data,
            scopedUser,
            response.optInt("actor_id_bodega", 0)
        )
        // The bodega resolved from the payload replaces the user's own only when isAdminUser is
        // false and the value is positive.
        val effectiveUser = if (!isAdminUser(scopedUser) && payloadBodega > 0) {
            scopedUser.copy(idBodega = payloadBodega)
        } else {
            scopedUser
        }
        enforceCacheScopeForUser(context, effectiveUser)
        val scope = buildSyncScope(data, effectiveUser)
        getCacheTables().forEach { table ->
            if (table == "wp_users") return@forEach
            val arr = data.optJSONArray(table)
            if (arr != null) {
                val scopedArray = scopeSyncArray(table, arr, effectiveUser, scope)
                val protectedServerTables = setOf(
                    "clientes",
                    "pedidos_pendientes",
                    "ventas",
                    "ventas_detalle",
                    "cartera",
                    "cartera_cuotas"
                )
                val currentCache = getConfig(context, table).trim()
                // A table counts as confirmed when the response's "counts" object names it,
                // whatever the count.
                val hasConfirmedCount = response.optJSONObject("counts")?.has(table) == true
                val mustTrustServerArray = !isAdminUser(effectiveUser) && table in USER_SCOPED_CACHE_TABLES
                // Tables from FULL_OFFLINE_SYNC_TABLES that already hold rows are never
                // overwritten here; only syncCompleteOfflineTable replaces them. An empty or "[]"
                // cache falls through to the normal rules.
                val mustKeepCompleteOfflineSnapshot =
                    table in FULL_OFFLINE_SYNC_TABLES && currentCache.isNotBlank() && currentCache != "[]"
                if (mustKeepCompleteOfflineSnapshot) {
                    Log.d(
                        "LOCAL_DB",
                        "Se conserva $table hasta completar la sincronización offline total."
                    )
                } else if (
                    !mustTrustServerArray &&
                    scopedArray.length() <= 0 &&
                    table in protectedServerTables &&
                    !hasConfirmedCount
                ) {
                    // An empty cache is still rewritten as "[]" so the file exists, while a
                    // non-empty one is kept and only logged.
                    if (currentCache.isBlank() || currentCache == "[]") {
                        saveConfig(context, table, "[]")
                    } else {
                        Log.w(
                            "LOCAL_DB",
                            "sync_down no reemplaza $table con vacío sin conteo confirmado; se conserva cache útil."
                        )
                    }
                } else {
                    saveConfig(context, table, scopedArray.toString())
                }
            } else if (!isAdminUser(effectiveUser) && table in USER_SCOPED_CACHE_TABLES) {
                // Respeta el alcance del servidor: no deja filas viejas visibles.
                saveConfig(context, table, "[]")
            } else {
                Log.w("LOCAL_DB", "sync_down no trajo la tabla $table; se conserva cache local para evitar desaparición de datos.")
            }
        }
        // This record replaces the whole last-sync value, and it has no offline_complete fields,
        // so offlineCoreCacheIsComplete returns false after every sync-down until they are written
        // again. The scope_* fields come from the user passed in.
        val meta = JSONObject()
        meta.put("fecha", currentDate())
        meta.put("server_time", response.optString("server_time", ""))
        meta.put("folder", ensureLocalJsonFolder(context).absolutePath)
        meta.put("source", "server_database_scoped_replace")
        meta.put("scope_user_id", user.id)
        meta.put("scope_id_rol", user.idRol)
        meta.put("scope_id_bodega", user.idBodega)
        meta.put("counts", response.optJSONObject("counts") ?: JSONObject())
        saveConfig(context, LAST_SYNC_FILE_KEY, meta.toString())
        // Throttled to once an hour, so most sync-downs return from it at once.
        trimLocalCachesForPerformance(context)
    }

    /**
     * Fetches pages of 1000 rows until the page count given by the latest response is reached;
     * pages=3 means requests for pages 1, 2 and 3. Rows are keyed by the table's primary key, so a
     * later page overwrites a repeated id and rows with a blank key are dropped. The table is
     * saved only after every page succeeds, so any exception leaves the old cache untouched.
     */
    private suspend fun syncCompleteOfflineTable(
        context: Context,
        user: SessionUser,
        table: String
    ): Int {
        val key = primaryKeys[table]
            ?: throw Exception("No se conoce la llave primaria de $table para sincronización offline completa.")
        val collected = LinkedHashMap<String, JSONObject>()
        var page = 1
        do {
            val response = ServerApi.get(
                "list",
                userScopedParams(
                    user,
                    mapOf(
                        "table" to table,
                        "q" to "",
                        "page" to page.toString(),
                        "per_page" to "1000",
                        "include_total" to "1",
                        "offline_sync" to "1",
                        "exclude_bodega" to "413787540"
                    )
                )
            )
            // A missing status counts as success; only the literal "error", in any case, throws.
            if (response.optString("status", "success").equals("error", true)) {
                throw Exception(response.optString("error", "No se pudo sincronizar $table para uso offline."))
            }
            if (!response.optBoolean("actor_valid", true)) {
                throw Exception(response.optString("message", "El servidor no validó la sesión al sincronizar $table."))
            }
            val responseUser = userWithResolvedBodega(
                context,
                user,
                response.optInt("actor_id_bodega", 0)
            )
            val rows = filterByUserScope(
                table,
                response.optJSONArray("rows")?.toObjectList().orEmpty(),
                responseUser,
                context
            )
            val totalPages = response.optInt("pages", 1).coerceAtLeast(1)
            // An empty page before the last one aborts the whole table instead of saving a partial
            // set.
            if (page < totalPages && rows.isEmpty()) {
                throw Exception("Sincronización offline incompleta de $table: el servidor informó $totalPages páginas pero la página $page llegó vacía.")
            }
            rows.forEach { row ->
                val id = safeString(row, key)
                if (id.isNotBlank()) collected[id] = JSONObject(row.toString())
            }
            page++
        } while (page <= response.optInt("pages", 1).coerceAtLeast(1))
        saveConfig(context, table, JSONArray(collected.values.toList()).toString())
        return collected.size
    }

    /**
     * Tables run one after another; the first failure stops the rest and propagates, while tables
     * already saved keep their new contents.
     */
    internal suspend fun syncCompleteOfflineCore(
        context: Context,
        user: SessionUser
    ): Map<String, Int> {
        val counts = linkedMapOf<String, Int>()
        for (table in FULL_OFFLINE_SYNC_TABLES) {
            counts[table] = syncCompleteOfflineTable(context, user, table)
        }
        return counts
    }

    /**
     * True only when the last-sync record parses, offline_complete is true, and every offline
     * table has a stored expected count that its local array length reaches. For example, expected
     * 120 with 118 local rows gives false, and a cache that is not an array counts as -1.
     */
    internal fun offlineCoreCacheIsComplete(context: Context): Boolean {
        val meta = runCatching { JSONObject(getConfig(context, LAST_SYNC_FILE_KEY)) }.getOrNull()
            ?: return false
        if (!meta.optBoolean("offline_complete", false)) return false
        val expected = meta.optJSONObject("offline_complete_counts") ?: return false
        return FULL_OFFLINE_SYNC_TABLES.all { table ->
            val expectedCount = expected.optInt(table, -1)
            if (expectedCount < 0) return@all false
            val localCount = runCatching { JSONArray(getConfig(context, table)).length() }.getOrDefault(-1)
            localCount >= expectedCount
        }
    }

    /**
     * Uses wall-clock time with a 15-minute window; if the clock is moved back before the stored
     * stamp, the difference is negative and the sync keeps counting as recent.
     */
    internal fun compactSyncIsRecent(context: Context): Boolean {
        val prefs = context.getSharedPreferences("UragasesPerformance", Context.MODE_PRIVATE)
        val lastCompactSync = prefs.getLong(LAST_COMPACT_SYNC_MILLIS, 0L)
        return lastCompactSync > 0L && System.currentTimeMillis() - lastCompactSync < MIN_COMPACT_SYNC_INTERVAL_MS
    }

    /**
     * apply() writes asynchronously, so the stamp is visible in memory at once but may not be on
     * disk yet.
     */
    internal fun markCompactSync(context: Context) {
        context.getSharedPreferences("UragasesPerformance", Context.MODE_PRIVATE)
            .edit()
            .putLong(LAST_COMPACT_SYNC_MILLIS, System.currentTimeMillis())
            .apply()
    }

    // Sincronización pesada siempre en segundo plano.
    suspend fun syncDownAllOrThrow(
        context: Context,
        user: SessionUser? = SessionManager(context).getSession(),
        force: Boolean = false
    ): Boolean = withContext(Dispatchers.IO) {
        // The default user is read from SessionManager at the call site, before the switch to
        // Dispatchers.IO.
        syncDownAllOrThrowIo(force, context, user)
    }

    // Oculta fallos y retorna booleano.
    suspend fun syncDownAll(
        context: Context,
        user: SessionUser? = SessionManager(context).getSession(),
        force: Boolean = false
    ): Boolean {
        // CancellationException is also an Exception, so a cancelled sync is logged and returns
        // false here instead of propagating.
        return try {
            syncDownAllOrThrow(context, user, force)
        } catch (e: Exception) {
            Log.e("LOCAL_DB", "sync_down falló: ${e.message}", e)
            false
        }
    }

    // Las acciones pendientes se guardan como JSON completo en archivo local.
    fun addAction(context: Context, action: String, payload: JSONObject): String {
        // The check, the read, the rebuild and the write all happen under one lock, so concurrent
        // adds cannot lose each other's entries.
        synchronized(pendingActionsLock) {
            val table = payload.optString("table")
            if (table == "wp_users" || action == "save_system_user") {
                throw IllegalStateException("Los usuarios del sistema no se guardan localmente. Deben guardarse directamente en el servidor.")
            }
            val arr = getActions(context)
            // An existing client_sync_id is reused, so sending the same payload again replaces its
            // queued action. The id is written into the caller's payload object.
            val id = payload.optString("client_sync_id").ifBlank { UUID.randomUUID().toString() }
            payload.put("client_sync_id", id)
            val out = JSONArray()
            var replaced = false
            // Una acción con el mismo id se reemplaza en lugar de duplicarse.
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val itemPayload = item.optJSONObject("payload") ?: JSONObject()
                // A replaced entry keeps its timestamp and tries but drops every error field; this
                // resets failure_notified, so updateActionTry can notify again for it.
                if (item.optString("id") == id || itemPayload.optString("client_sync_id") == id) {
                    item.put("id", id)
                    item.put("action", action)
                    item.put("payload", payload)
                    item.put("last_update", System.currentTimeMillis())
                    item.remove("last_error")
                    item.remove("error_code")
                    item.remove("missing_dependency")
                    item.remove("needs_correction")
                    item.remove("failure_notified")
                    replaced = true
                }
                out.put(item)
            }
            // New entries start with tries 0 and a creation timestamp that pendingSaleActions
            // sorts by.
            if (!replaced) out.put(JSONObject().apply { put("id", id); put("action", action); put("payload", payload); put("timestamp", System.currentTimeMillis()); put("tries", 0) })
            val data = out.toString()
            // The file is written before memory; if the write throws, memory keeps the previous
            // queue.
            writeJsonFile(context, pendingActionsFile(context), data)
            pendingActionsMemory = data
            return id
        }
    }

    /**
     * Reads through getActions, which takes the lock, but the scan itself runs without it, so the
     * answer may already be stale when returned.
     */
    fun hasAction(context: Context, id: String): Boolean {
        if (id.isBlank()) return false
        val arr = getActions(context)
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val payload = item.optJSONObject("payload") ?: JSONObject()
            if (item.optString("id") == id || payload.optString("client_sync_id") == id) return true
        }
        return false
    }

    /**
     * Each call parses the stored text into a new array, so callers can change the result freely.
     * Text that does not parse gives an empty array, while memory keeps the bad text.
     */
    fun getActions(context: Context): JSONArray {
        synchronized(pendingActionsLock) {
            val memory = pendingActionsMemory ?: readJsonFile(context, pendingActionsFile(context), "[]").also { pendingActionsMemory = it }
            return runCatching { JSONArray(memory) }.getOrDefault(JSONArray())
        }
    }

    /**
     * Removes every entry whose id or client_sync_id equals the given id. An unknown id rewrites
     * the file unchanged, and a blank id removes entries that have either field blank.
     */
    fun removeAction(context: Context, id: String) {
        synchronized(pendingActionsLock) {
            val arr = getActions(context)
            val out = JSONArray()
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val payload = item.optJSONObject("payload") ?: JSONObject()
                if (item.optString("id") != id && payload.optString("client_sync_id") != id) out.put(item)
            }
            val data = out.toString()
            writeJsonFile(context, pendingActionsFile(context), data)
            pendingActionsMemory = data
        }
    }

    /**
     * Adds one to tries and records the error details on every match. It returns true only the
     * first time needsCorrection is set for an entry, because failure_notified then stays true
     * until addAction replaces the entry.
     */
    fun updateActionTry(
        context: Context,
        id: String,
        error: String,
        errorCode: String = "",
        missingDependency: String = "",
        needsCorrection: Boolean = false
    ): Boolean {
        synchronized(pendingActionsLock) {
            val arr = getActions(context)
            val out = JSONArray()
            var shouldNotify = false
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val payload = item.optJSONObject("payload") ?: JSONObject()
                if (item.optString("id") == id || payload.optString("client_sync_id") == id) {
                    item.put("tries", item.optInt("tries", 0) + 1)
                    item.put("last_error", error)
                    item.put("error_code", errorCode)
                    item.put("missing_dependency", missingDependency)
                    item.put("needs_correction", needsCorrection)
                    item.put("last_try", System.currentTimeMillis())
                    if (needsCorrection && !item.optBoolean("failure_notified", false)) {
                        item.put("failure_notified", true)
                        shouldNotify = true
                    }
                }
                out.put(item)
            }
            val data = out.toString()
            writeJsonFile(context, pendingActionsFile(context), data)
            pendingActionsMemory = data
            return shouldNotify
        }
    }

    /**
     * Returns a copy, so changes to it do not reach the queue until saved through addAction.
     */
    fun findAction(context: Context, id: String): JSONObject? {
        if (id.isBlank()) return null
        synchronized(pendingActionsLock) {
            val arr = getActions(context)
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val payload = item.optJSONObject("payload") ?: JSONObject()
                if (item.optString("id") == id || payload.optString("client_sync_id") == id) return JSONObject(item.toString())
            }
        }
        return null
    }

    /**
     * Newest creation timestamp first, with last_update breaking ties; replacing an entry does not
     * move it, because addAction keeps its timestamp.
     */
    fun pendingSaleActions(context: Context): List<JSONObject> {
        val out = mutableListOf<JSONObject>()
        val arr = getActions(context)
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val action = item.optString("action")
            if (action == "create_sale" || action == "attend_pending_order") {
                out.add(JSONObject(item.toString()))
            }
        }
        return out.sortedWith(
            compareByDescending<JSONObject> { it.optLong("timestamp", 0L) }
                .thenByDescending { it.optLong("last_update", 0L) }
        )
    }

    /**
     * Counts every array element, including any that are not objects.
     */
    fun pendingCount(context: Context): Int {
        return getActions(context).length()
    }

    // Si cambió la hora de primera instalación se trata como instalación limpia:
    // se renueva el token y se borran caches, sesión y acciones inseguras restauradas.
    fun resetRestoredCacheIfFreshInstall(context: Context) {
        // All steps share one runCatching, so a failure stops the remaining ones and is only
        // logged.
        runCatching {
            ensureLocalJsonFolder(context)
            val prefs = context.getSharedPreferences(IDENTITY_PREFS, Context.MODE_PRIVATE)
            val currentInstallTime = packageFirstInstallTime(context)
            val storedInstallTime = prefs.getLong(FIRST_INSTALL_KEY, 0L)
            // installToken also rewrites the stored install time when it differs, so a reinstall
            // is detected here only if this runs before anything that reaches prefsName.
            val isFreshInstall = storedInstallTime != currentInstallTime

            if (!isFreshInstall) {
                // Misma instalación: solo se genera el token si falta.
                val token = prefs.getString(INSTALL_TOKEN_KEY, "").orEmpty()
                if (token.isBlank()) {
                    prefs.edit()
                        .putLong(FIRST_INSTALL_KEY, currentInstallTime)
                        .putString(INSTALL_TOKEN_KEY, java.util.UUID.randomUUID().toString().replace("-", ""))
                        .commit()
                }
                return@runCatching
            }

            // The new token is committed before purging, so purgeAllConfigCaches and the action
            // filter already work with the new prefs names.
            val newToken = java.util.UUID.randomUUID().toString().replace("-", "")
            prefs.edit()
                .putLong(FIRST_INSTALL_KEY, currentInstallTime)
                .putString(INSTALL_TOKEN_KEY, newToken)
                .commit()

            purgeAllConfigCaches(context)
            purgeUnsafePendingServerMirrorActions(context)
            context.getSharedPreferences("UragasesSession", Context.MODE_PRIVATE).edit().clear().commit()
            context.getSharedPreferences("UragasesOfflineAuth", Context.MODE_PRIVATE).edit().clear().commit()
            context.getSharedPreferences("UragasesNotifs", Context.MODE_PRIVATE).edit().clear().commit()
            // Una reinstalación es una instalación limpia: jamás mostrar una
            // actualización recordada desde un backup anterior.
            AppUpdateManager.clearStoredUpdate(context)
        }.onFailure {
            android.util.Log.e("LOCAL_DB", "No se pudo validar instalación limpia", it)
        }
    }

    // Combina filas nuevas con las guardadas, sin duplicados y con tope de filas.
    fun mergeRowsCapped(
        context: Context,
        table: String,
        incoming: List<JSONObject>,
        keyField: String,
        maxRows: Int = 5000,
        alternateKeyField: String = ""
    ) {
        // Both modes put incoming rows first, so they win over stored rows with the same key. The
        // cap is max(maxRows, incoming.size), and clientes has no cap: with maxRows 5000 and 6000
        // incoming rows, 6000 are kept and no stored row fits.
        if (table == "wp_users" || keyField.isBlank() || incoming.isEmpty()) return
        synchronized(configLock(table)) {
            val currentRows = runCatching { JSONArray(getConfig(context, table)).toObjectList() }.getOrDefault(emptyList())

            // A row is kept only if neither of its non-blank keys was already seen, and rows with
            // both keys blank are dropped. For example, incoming {id 5, doc A} drops a stored {id
            // 6, doc A}.
            if (alternateKeyField.isNotBlank()) {
                val seenPrimary = LinkedHashSet<String>()
                val seenAlternate = LinkedHashSet<String>()

                (incoming + currentRows)
                    .filter { row ->
                        val primary = safeString(row, keyField)
                        val alternate = safeString(row, alternateKeyField)
                        if (primary.isBlank() && alternate.isBlank()) return@filter false
                        if (primary.isNotBlank() && seenPrimary.contains(primary)) return@filter false
                        if (alternate.isNotBlank() && seenAlternate.contains(alternate)) return@filter false
                        if (primary.isNotBlank()) seenPrimary.add(primary)
                        if (alternate.isNotBlank()) seenAlternate.add(alternate)
                        true
                    }
                    .map { JSONObject(it.toString()) }
                    .take(if (table == "clientes") Int.MAX_VALUE else maxRows.coerceAtLeast(incoming.size))
                    .let { saveConfig(context, table, JSONArray(it).toString()) }
            } else {
                // LinkedHashMap keeps the first position of each id, while a later incoming
                // duplicate replaces the value; stored rows with blank ids are dropped.
                val map = LinkedHashMap<String, JSONObject>()
                incoming.forEach { row ->
                    val id = safeString(row, keyField)
                    if (id.isNotBlank()) map[id] = JSONObject(row.toString())
                }
                currentRows.forEach { row ->
                    val id = safeString(row, keyField)
                    if (id.isNotBlank() && !map.containsKey(id)) map[id] = row
                }
                map.values.take(if (table == "clientes") Int.MAX_VALUE else maxRows.coerceAtLeast(incoming.size)).let {
                    saveConfig(context, table, JSONArray(it).toString())
                }
            }
        }
    }

    /**
     * The stamp is written only after a successful run, so a failed trim is retried on the next
     * call rather than an hour later.
     */
    fun trimLocalCachesForPerformance(context: Context) {
        val prefs = context.getSharedPreferences("UragasesPerformance", Context.MODE_PRIVATE)
        val lastTrim = prefs.getLong(LAST_CACHE_TRIM_MILLIS, 0L)
        if (lastTrim > 0L && System.currentTimeMillis() - lastTrim < MIN_CACHE_TRIM_INTERVAL_MS) return

        runCatching {
            // Las ventas elegibles para sincronizar nunca se recortan; solo las
            // ya confirmadas por el servidor entran en la regla de retención.
            val pendingSaleIds = mutableSetOf<String>()
            // Sales still queued as create_sale or attend_pending_order are collected first so
            // that the date rule below never removes them.
            getActions(context).let { arr ->
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val action = item.optString("action")
                    val payload = item.optJSONObject("payload") ?: JSONObject()
                    if (action == "create_sale" || action == "attend_pending_order") {
                        safeString(payload, "id_venta").takeIf { it.isNotBlank() }?.let { pendingSaleIds.add(it) }
                    }
                }
            }

            // A sale is kept if it is pending or its first 10 date characters are on or after the
            // week start; undated sales that are not pending are dropped. The rest are sorted by
            // fecha_venta text, newest first, with at most 5000 kept.
            val weekStart = currentWeekStartBogota()
            val ventas = runCatching { JSONArray(getConfig(context, "ventas")).toObjectList() }.getOrDefault(emptyList())
                .filter { row ->
                    val id = safeString(row, "id_venta")
                    val day = safeString(row, "fecha_venta").take(10)
                    id in pendingSaleIds || (day.isNotBlank() && compareDateOnly(day, weekStart) >= 0)
                }
                .sortedByDescending { safeString(it, "fecha_venta") }
                .take(5000)
            // Pending ids are added even when their sale row is absent, so their detail,
            // empty-cylinder and signature rows survive.
            val keepVentaIds = ventas.map { safeString(it, "id_venta") }.filter { it.isNotBlank() }.toSet() + pendingSaleIds
            saveConfig(context, "ventas", JSONArray(ventas).toString())

            // Child rows are kept only for kept sales, at most 20000 per table; an empty table is
            // not rewritten.
            listOf("ventas_detalle", "ventas_vacios_recibidos", "ventas_firmas").forEach { table ->
                val rows = runCatching { JSONArray(getConfig(context, table)).toObjectList() }.getOrDefault(emptyList())
                if (rows.isNotEmpty()) {
                    val kept = rows.filter { safeString(it, "id_venta") in keepVentaIds }.take(20000)
                    saveConfig(context, table, JSONArray(kept).toString())
                }
            }

            val inventario = runCatching { JSONArray(getConfig(context, "inventario_actual")).toObjectList() }.getOrDefault(emptyList())
            if (inventario.isNotEmpty()) {
                // Inventory rows whose id_bodega equals this constant are removed, the same value
                // sent as exclude_bodega in syncCompleteOfflineTable.
                val inventarioOperativo = inventario.filterNot {
                    safeString(it, "id_bodega").toIntOrNull() == 413787540
                }
                saveConfig(context, "inventario_actual", JSONArray(inventarioOperativo).toString())
            }

            val keepClientActivityIds = mutableSetOf<String>()
            listOf("cartera", "pedidos_pendientes").forEach { table ->
                val rows = runCatching { JSONArray(getConfig(context, table)).toObjectList() }.getOrDefault(emptyList())
                rows.forEach { row ->
                    val active = if (table == "cartera") parseMoneyValue(safeString(row, "saldo_restante")) > 0.0 else true
                    if (active) safeString(row, "id_cliente").takeIf { it.isNotBlank() }?.let { keepClientActivityIds.add(it) }
                }
            }
            ventas.forEach { row -> safeString(row, "id_cliente").takeIf { it.isNotBlank() }?.let { keepClientActivityIds.add(it) } }

            prefs.edit().putLong(LAST_CACHE_TRIM_MILLIS, System.currentTimeMillis()).apply()
        }.onFailure { error ->
            Log.e("LOCAL_DB", "No se pudo optimizar la caché local: ${error.message}", error)
        }
    }

    /**
     * The unique name with KEEP means that while a request with this name is still enqueued or
     * running, a new one is dropped; the work runs only with a connected network.
     */
    fun requestSyncNow(context: Context) {
        val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork("uragases_sync_now", ExistingWorkPolicy.KEEP, request)
    }

    /**
     * Runs the flush on Dispatchers.IO and returns its success flag and message unchanged.
     */
    suspend fun flushPendingActions(context: Context): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        flushPendingActionsIo(context)
    }

}
