/*
 * Runs the app's single activity. It shows a startup screen while local caches are prepared, then
 * swaps in the main content and starts background work. Compose reads three mutable state holders
 * (the online flag, the data-ready flag and the pending version check), and coroutines on an IO
 * scope update them by switching to the main thread. Startup order matters: the startup tables are
 * warmed, the UI is released, network monitoring and WorkManager jobs begin, and then the
 * remaining tables are warmed. Server connectivity checks gate the flushing of pending actions and
 * sync requests, and version checks decide whether the update link may be opened.
 */
package com.dalbedex.uragases

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.dalbedex.uragases.ui.theme.URAGASESTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("DEPRECATION")
class MainActivity : ComponentActivity() {
    /**
     * IO-bound scope for all background work of this activity. SupervisorJob keeps one failed
     * child from cancelling the heartbeat loop or the preload, and onDestroy cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private lateinit var sessionManager: SessionManager
    /**
     * Kept so that onDestroy can unregister the same callback instance that iniciarGestorRed
     * registered. It is null before registration or if registration threw.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * These holders are read inside setContent, so writes belong on the main thread. That is why
     * every coroutine switches with withContext(Dispatchers.Main) before assigning them.
     */
    private var isOnline = mutableStateOf(false)
    private var localDataReady = mutableStateOf(false)
    /**
     * Null means no pending update is known. It is seeded from the stored value and then refreshed
     * from the server.
     */
    private var versionCheck = mutableStateOf<AppVersionCheck?>(null)
    /**
     * Created as a field initializer because activity result launchers must be registered before
     * the activity is started. Only a denial gives feedback; a grant is silent.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { permisoConcedido ->
            if (!permisoConcedido) {
                Toast.makeText(
                    this,
                    "Las notificaciones están desactivadas. Puede activarlas desde los ajustes de la aplicación.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessionManager = SessionManager(this)
        // Seeds the version state from the locally stored result, so a required update can be
        // shown before any network call finishes.
        versionCheck.value = AppUpdateManager.getPendingUpdate(this)

        // Both calls run on every onCreate. createNotificationChannel with an existing id does not
        // duplicate the channel, so repeating it is harmless.
        solicitarPermisosNotificacion()
        crearCanalesNotificacion()

        enableEdgeToEdge()

        setContent {
            URAGASESTheme {
                // Until the startup preload sets localDataReady, only the startup screen is
                // composed, so AppContent never reads caches that are still being prepared.
                if (!localDataReady.value) {
                    UragasesStartupScreen()
                } else {
                    AppContent(
                        sessionManager = sessionManager,
                        isOnline = isOnline.value,
                        versionCheck = versionCheck.value,
                        onUpdateClick = { url -> abrirLinkDescargaActualizacion(url) },
                        onCheckConnection = {
                            scope.launch {
                                // The result is posted to the main thread before the online tasks
                                // start, so the UI shows connectivity even while those tasks are
                                // still running.
                                val real = comprobarConexionRealServidor()
                                withContext(Dispatchers.Main) { isOnline.value = real }
                                if (real) ejecutarTareasOnline()
                            }
                        },
                        onCheckUpdate = {
                            scope.launch {
                                val nuevaVersion = AppUpdateManager.checkServerVersion(this@MainActivity)
                                withContext(Dispatchers.Main) {
                                    // A null server answer falls back to the stored pending update
                                    // instead of clearing it, so a failed check does not hide a
                                    // required update.
                                    versionCheck.value = nuevaVersion
                                        ?: AppUpdateManager.getPendingUpdate(this@MainActivity)
                                    val estadoVersion = versionCheck.value
                                    // No toast appears when an update is required. Otherwise the
                                    // message depends on whether the last server check succeeded.
                                    // For example, with no network and nothing stored,
                                    // versionCheck stays null and the toast says the version could
                                    // not be verified.
                                    if (estadoVersion?.updateRequired != true) {
                                        val mensaje = if (AppUpdateManager.wasLastServerVersionCheckSuccessful()) {
                                            "La aplicación está actualizada y activa según el servidor."
                                        } else {
                                            "No se pudo verificar la versión con el servidor. No se marca como activa por confirmación nueva."
                                        }
                                        Toast.makeText(
                                            this@MainActivity,
                                            mensaje,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }
                        }
                    )
                }
            }
        }

        // Primero se precargan las tablas de arranque; al terminar se libera la interfaz
        // y las tablas restantes se precargan en segundo plano.
        val startupTables = setOf(
            "bodegas",
            "clientes",
            "empleados",
            "inventario_actual",
            "ventas",
            "ventas_detalle",
            "ventas_vacios_recibidos",
            "cartera",
            "cartera_cuotas",
            "abonos",
            "pedidos_pendientes",
            "liquidaciones_dia",
            "ug_gastos"
        )
        scope.launch {
            // Local helper so the UI release runs exactly once, from the finally block, whether
            // the preload succeeded or threw. It refreshes the version state, flips localDataReady
            // to show AppContent, and only then starts the heartbeat and the workers, so neither
            // runs while the startup screen is up.
            suspend fun mostrarPaginasYContadoresYContinuar() {
                withContext(Dispatchers.Main) {
                    versionCheck.value = AppUpdateManager.getPendingUpdate(this@MainActivity)
                    localDataReady.value = true
                    iniciarGestorRed()
                    iniciarWorkManagers()
                }
            }

            try {
                // The inner catch only logs, and the outer finally still releases the UI. Order
                // matters: the folder is ensured first, then the fresh-install reset, the cache
                // policy and the trimming, and only then the startup set is warmed.
                try {
                    LocalDb.ensureLocalJsonFolder(this@MainActivity)
                    LocalDb.resetRestoredCacheIfFreshInstall(this@MainActivity)
                    LocalDb.enforceFreshServerCachePolicy(this@MainActivity)
                    LocalDb.trimLocalCachesForPerformance(this@MainActivity)
                    warmLocalCaches(this@MainActivity, startupTables)
                } catch (e: Exception) {
                    Log.e("STARTUP", "No se pudo precargar toda la información local: ${e.message}", e)
                }
            } finally {
                // Aunque falle la precarga, la app no debe quedar trabada en la pantalla de inicio.
                mostrarPaginasYContadoresYContinuar()
            }

            // Tables outside the startup set are warmed after the UI is shown, and their failures
            // are ignored because the app is already usable. For example, if getCacheTables
            // returns the thirteen startup tables plus two others, only those two are warmed here.
            val restantes = LocalDb.getCacheTables().filter { it !in startupTables }
            try {
                warmLocalCaches(this@MainActivity, restantes)
            } catch (_: Exception) {
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, before the preload ends. It returns early then,
        // because the startup helper starts the first checks itself.
        if (!localDataReady.value) return
        versionCheck.value = AppUpdateManager.getPendingUpdate(this)
        scope.launch {
            // Se comprueban la versión y la conectividad; la precarga de cachés solo ocurre al abrir la app.
            val nuevaVersion = AppUpdateManager.checkServerVersion(this@MainActivity)
            withContext(Dispatchers.Main) {
                versionCheck.value = nuevaVersion ?: AppUpdateManager.getPendingUpdate(this@MainActivity)
            }
            val real = comprobarConexionRealServidor()
            withContext(Dispatchers.Main) { isOnline.value = real }
            if (real) ejecutarTareasOnline()
        }
    }

    /**
     * Called once, from the startup helper, after the UI is released.
     */
    private fun iniciarWorkManagers() {
        val workManager = WorkManager.getInstance(this)
        val syncConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        // Fifteen minutes is the shortest period WorkManager accepts for periodic work. KEEP
        // leaves an already-enqueued job with the same unique name untouched, so relaunching the
        // app does not reset its schedule.
        val syncRequest = PeriodicWorkRequest.Builder(
            SyncWorker::class.java, 15, java.util.concurrent.TimeUnit.MINUTES
        ).setConstraints(syncConstraints).build()
        workManager.enqueueUniquePeriodicWork("SyncWorkerPeriodic", ExistingPeriodicWorkPolicy.KEEP, syncRequest)
        // Asks for an immediate sync on top of the periodic job.
        LocalDb.requestSyncNow(this)
        // Two daily notification jobs, each unique per slot. For example, slot "08" becomes the
        // work name "NotifWorkerBogota08" with input slot "08".
        scheduleNotification(workManager, "08", 8)
        scheduleNotification(workManager, "16", 16)

        // Limpieza semanal de ventas; el primer disparo se calcula según la hora de Bogotá.
        val cleanupSales = PeriodicWorkRequest.Builder(
            WeeklySalesCleanupWorker::class.java,
            7,
            java.util.concurrent.TimeUnit.DAYS
        ).setInitialDelay(millisUntilNextWeekCleanupBogota(), java.util.concurrent.TimeUnit.MILLISECONDS)
            .build()
        // Because of KEEP, the initial delay computed above only takes effect the first time this
        // work is enqueued; later launches keep the existing schedule.
        workManager.enqueueUniquePeriodicWork(
            "WeeklySalesCleanupBogota",
            ExistingPeriodicWorkPolicy.KEEP,
            cleanupSales
        )
    }

    /**
     * Enqueues one 24-hour periodic job whose first run is delayed by
     * millisUntilNextBogota(hourBogota, 0). The slot string both names the work and is passed as
     * input, so the worker can tell the two daily runs apart.
     */
    private fun scheduleNotification(workManager: WorkManager, slot: String, hourBogota: Int) {
        val data = Data.Builder().putString("slot", slot).build()
        val req = PeriodicWorkRequest.Builder(
            NotificationWorker::class.java, 24, java.util.concurrent.TimeUnit.HOURS
        )
            .setInitialDelay(millisUntilNextBogota(hourBogota, 0), java.util.concurrent.TimeUnit.MILLISECONDS)
            .setInputData(data)
            .build()
        workManager.enqueueUniquePeriodicWork(
            "NotifWorkerBogota$slot",
            ExistingPeriodicWorkPolicy.KEEP,
            req
        )
    }

    private fun solicitarPermisosNotificacion() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). On older
        // versions no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun crearCanalesNotificacion() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel("uragases_ch", "Notificaciones Demogas", NotificationManager.IMPORTANCE_HIGH))
    }

    /**
     * Counts as online only when the server answers "ping" with status "ok". Any exception, such
     * as no network or an unreadable reply, yields false, so a device with a connection but an
     * unreachable server is treated as offline.
     */
    private suspend fun comprobarConexionRealServidor(): Boolean = withContext(Dispatchers.IO) {
        try {
            val response = ServerApi.get("ping")
            return@withContext response.optString("status") == "ok"
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Guards ejecutarTareasOnline, which the heartbeat, onAvailable, onResume and the UI button
     * can all trigger at the same time.
     */
    private val onlineTasksRunning = java.util.concurrent.atomic.AtomicBoolean(false)

    private suspend fun ejecutarTareasOnline() {
        // compareAndSet lets only one caller in, and the others return at once instead of waiting.
        // The finally block clears the flag even if a step throws, so later calls are not locked
        // out.
        if (!onlineTasksRunning.compareAndSet(false, true)) return
        try {
            verificarVersionInstalada()
            val vaciadas = LocalDb.flushPendingActions(this)
            // A sync is requested when the flush reports success in its first value or nothing is
            // left pending. For example, a failed flush that leaves 3 actions queued skips the
            // sync.
            if (vaciadas.first || LocalDb.pendingCount(this) == 0) {
                LocalDb.requestSyncNow(this)
            }
        } finally {
            onlineTasksRunning.set(false)
        }
    }

    private suspend fun verificarVersionInstalada() {
        val nuevaVersion = AppUpdateManager.checkServerVersion(this)
        withContext(Dispatchers.Main) {
            versionCheck.value = nuevaVersion ?: AppUpdateManager.getPendingUpdate(this@MainActivity)
        }
    }

    /**
     * Opens the download link only when the current state says an update is required; otherwise it
     * tells the user the installed version is active. A blank apkUrl argument falls back to the
     * state's own non-blank apkUrl and then to the fixed default link.
     */
    private fun abrirLinkDescargaActualizacion(apkUrl: String) {
        val estado = versionCheck.value ?: AppUpdateManager.getPendingUpdate(this)
        if (estado == null || !estado.updateRequired) {
            Toast.makeText(
                this,
                "La versión instalada está activa. No hay actualización obligatoria.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        val urlFinal = apkUrl.ifBlank {
            estado.apkUrl?.takeIf { it.isNotBlank() } ?: "https://app.demogas.example/apk/demogas.apk"
        }

        Toast.makeText(
            this,
            "Se abrirá el enlace oficial de descarga en el navegador.",
            Toast.LENGTH_LONG
        ).show()
        abrirUrlActualizacion(urlFinal)
    }

    private fun tienePermisoInstalarApk(): Boolean {
        return packageManager.canRequestPackageInstalls()
    }

    private fun solicitarPermisoInstalacionApk() {
        try {
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")
                )
            )
        } catch (_: Exception) {
            // Si no se puede abrir la pantalla de permisos, no se intenta otra vía.
        }
    }

    // Abre el enlace de descarga de la versión pendiente.
    private fun instalarActualizacionDescargada() {
        val estado = versionCheck.value ?: AppUpdateManager.getPendingUpdate(this)
        val urlFinal = estado?.apkUrl?.takeIf { it.isNotBlank() }
            ?: "https://app.demogas.example/apk/demogas.apk"

        Toast.makeText(
            this,
            "Abre el enlace, descarga el APK y acepta instalar la nueva versión.",
            Toast.LENGTH_LONG
        ).show()

        abrirUrlActualizacion(urlFinal)
    }

    private fun abrirInstaladorApk(uri: Uri?) {
        if (uri == null) {
            val apkUrl = versionCheck.value?.apkUrl ?: "https://app.demogas.example/apk/demogas.apk"
            abrirUrlActualizacion(apkUrl)
            return
        }

        if (!tienePermisoInstalarApk()) {
            solicitarPermisoInstalacionApk()
            return
        }

        try {
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(installIntent)
        } catch (e: Exception) {
            Log.e("UPDATE", "No se pudo abrir instalador APK", e)
            val apkUrl = versionCheck.value?.apkUrl ?: "https://app.demogas.example/apk/demogas.apk"
            abrirUrlActualizacion(apkUrl)
        }
    }

    /**
     * Update paths end here. The link goes to whatever app handles ACTION_VIEW, and a missing
     * handler or an unparseable link shows a toast instead of crashing.
     */
    private fun abrirUrlActualizacion(apkUrl: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        } catch (_: Exception) {
            Toast.makeText(this, "No se pudo abrir el enlace de actualización.", Toast.LENGTH_LONG).show()
        }
    }

    private fun iniciarGestorRed() {
        try {
            val conn = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // Latido de conectividad: se comprueba el servidor real cada 90 s en línea
            // y cada 7 s sin conexión.
            scope.launch {
                // The loop ends only when the scope is cancelled in onDestroy; delay is a
                // cancellation point, so cancellation takes effect between pings.
                while (true) {
                    val real = comprobarConexionRealServidor()
                    withContext(Dispatchers.Main) { isOnline.value = real }
                    if (real) ejecutarTareasOnline()
                    delay(if (real) 90_000L else 7_000L)
                }
            }
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                // Callbacks arrive on a ConnectivityManager thread, so the work is launched on the
                // scope. Unlike the heartbeat, this path starts the online tasks before updating
                // the UI flag.
                override fun onAvailable(network: Network) {
                    scope.launch {
                        val real = comprobarConexionRealServidor()
                        if (real) ejecutarTareasOnline()
                        withContext(Dispatchers.Main) { isOnline.value = real }
                    }
                }
                // Losing one network marks the app offline at once, without a ping. The next
                // heartbeat or onAvailable check sets it back if another network still reaches the
                // server.
                override fun onLost(network: Network) {
                    scope.launch(Dispatchers.Main) { isOnline.value = false }
                }
            }
            val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
            // networkCallback is assigned just above, so the non-null assertion holds here.
            conn.registerNetworkCallback(request, networkCallback!!)
        } catch (e: Exception) {
            Log.e("RED", "Error registrando red", e)
        }
    }

    /**
     * The callback is unregistered before the scope is cancelled. Unregistering is wrapped because
     * it throws for a callback that was never registered. Cancelling the scope stops the heartbeat
     * loop and any preload still running.
     */
    override fun onDestroy() {
        networkCallback?.let {
            try {
                val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.unregisterNetworkCallback(it)
            } catch (_: Exception) {
            }
        }
        networkCallback = null
        scope.cancel()
        super.onDestroy()
    }
}
