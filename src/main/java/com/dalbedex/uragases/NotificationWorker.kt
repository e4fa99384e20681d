/*
 * Posts at most one grouped reminder per user, day and slot about installments whose due date is
 * today. The flow reads the session, picks the slot, checks a flag in SharedPreferences, loads
 * local rows for cartera, cartera_cuotas and clientes, then counts and sums the positive balances
 * due today. The message wording depends on isClienteUser. Each return yields Result.success(),
 * including when there is nothing to send.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.Calendar
import kotlinx.coroutines.Dispatchers

class NotificationWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // The work runs on Dispatchers.Default, so the early exits use return@withContext, not
        // return.
        return kotlinx.coroutines.withContext(Dispatchers.Default) {
            // If reading the session throws or gives null, the job ends as a success and no
            // notification is sent.
            val user = try {
                SessionManager(applicationContext).getSession()
            } catch (e: Exception) {
                null
            } ?: return@withContext Result.success()

            // A missing or blank "slot" input falls back by the bogotaCalendar hour. Hour 11 gives
            // "08" and hour 12 gives "16".
            val slot = inputData.getString("slot")
                .orEmpty()
                .ifBlank { if (bogotaCalendar().get(Calendar.HOUR_OF_DAY) < 12) "08" else "16" }
            val todayIso = todayDateOnly()
            val prefs = applicationContext.getSharedPreferences("UragasesNotifs", Context.MODE_PRIVATE)
            // Clave por usuario, bodega, día y slot
            val preferenceKey = "deuda_agrupada_${user.id}_${user.idBodega}_${todayIso}_${slot}"
            // The flag is only written after a successful post, so a set flag means this slot was
            // already notified.
            if (prefs.getBoolean(preferenceKey, false)) {
                return@withContext Result.success()
            }

            // Only debts with saldo_restante above zero are kept, so zero or negative balances
            // never reach the count.
            val carteraRows = filterByUserScope(
                "cartera",
                localRows(applicationContext, "cartera"),
                user,
                applicationContext
            ).filter { parseMoneyValue(it.safeString("saldo_restante")) > 0.0 }

            // This exit comes before the installment and client rows are loaded.
            if (carteraRows.isEmpty()) {
                return@withContext Result.success()
            }

            val cuotaRows = filterByUserScope(
                "cartera_cuotas",
                localRows(applicationContext, "cartera_cuotas"),
                user,
                applicationContext
            )

            val clienteRows = filterByUserScope(
                "clientes",
                localRows(applicationContext, "clientes"),
                user,
                applicationContext
            )

            // An installment can be linked to its debt either by id_cartera or by id_venta, so
            // both indexes are built.
            val cuotasByCartera = cuotaRows.groupBy { it.safeString("id_cartera") }
            val cuotasByVenta = cuotaRows.groupBy { it.safeString("id_venta") }
            var obligacionesHoy = 0
            var totalHoy = 0.0
            val clientesConCobro = mutableSetOf<String>()
            // Nombre solo usado en la notificación agrupada para usuarios no cliente
            val nombrePorCliente = clienteRows.associate {
                it.safeString("id_cliente") to it.safeString("nombre")
            }

            carteraRows.forEach { row ->
                val idCartera = row.safeString("id_cartera")
                val idVenta = row.safeString("id_venta")
                // The two lookups are joined and then deduplicated by id_cuota. An installment
                // found through both keys counts once, and any rows sharing an id_cuota value
                // collapse into the first.
                val cuotas = ((cuotasByCartera[idCartera].orEmpty() + cuotasByVenta[idVenta].orEmpty())
                    .distinctBy { it.safeString("id_cuota") })

                if (cuotas.isNotEmpty()) {
                    cuotas.forEach { cuota ->
                        val balance = parseMoneyValue(cuota.safeString("saldo_cuota"))
                        // Only the first ten characters of fecha_vencimiento are compared, so a
                        // value with a time part still matches todayIso.
                        if (balance > 0.0 && cuota.safeString("fecha_vencimiento").take(10) == todayIso) {
                            obligacionesHoy += 1
                            totalHoy += balance
                            // clientesConCobro is a set, so a client with several installments due
                            // today is counted once.
                            row.safeString("id_cliente").takeIf { it.isNotBlank() }?.let { clientesConCobro.add(it) }
                        }
                    }
                } else {
                    // A debt with no linked installments counts as a single obligation, using its
                    // own balance and due date.
                    val balance = parseMoneyValue(row.safeString("saldo_restante"))
                    if (balance > 0.0 && row.safeString("fecha_vencimiento").take(10) == todayIso) {
                        obligacionesHoy += 1
                        totalHoy += balance
                        row.safeString("id_cliente").takeIf { it.isNotBlank() }?.let { clientesConCobro.add(it) }
                    }
                }
            }

            if (obligacionesHoy <= 0 || totalHoy <= 0.0) {
                return@withContext Result.success()
            }

            val titulo: String
            val mensaje: String
            // Un id por usuario, día y slot
            val notificationId = "${user.id}:${todayIso}:${slot}".hashCode()

            // The count is worded by number: one gives "1 cuota vence hoy", and three gives "3
            // cuotas vencen hoy".
            if (isClienteUser(user)) {
                titulo = "Recordatorio de pago URAGASES"
                val cantidadTexto = if (obligacionesHoy == 1) "1 cuota vence hoy" else "${obligacionesHoy} cuotas vencen hoy"
                mensaje = "$cantidadTexto por un total de ${formatCOP(totalHoy)}. Este es uno de los dos recordatorios diarios programados."
            } else {
                titulo = "Resumen de cuotas a cobrar hoy"
                // mutableSetOf keeps insertion order, so this is the first client added. The
                // result is blank if that client has no name row.
                val primerCliente = clientesConCobro.firstOrNull()
                    ?.let { id -> nombrePorCliente[id].orEmpty() }
                    .orEmpty()
                // Two or more clients show the count and exactly one named client shows the name.
                // No client ids, or a missing name, fall to the generic text.
                val detalleCliente = when {
                    clientesConCobro.size > 1 -> "${clientesConCobro.size} clientes tienen cobros programados."
                    primerCliente.isNotBlank() -> "Cliente: $primerCliente."
                    else -> "Cobros programados para hoy."
                }
                mensaje = "${obligacionesHoy} cuota(s), total ${formatCOP(totalHoy)}. $detalleCliente"
            }

            val posted = enviarNotificacionGlobal(
                context = applicationContext,
                title = titulo,
                bodyText = mensaje,
                notificationId = notificationId
            )

            // If posting fails, the flag stays unset and a later run in the same slot tries again.
            if (posted) {
                prefs.edit().putBoolean(preferenceKey, true).apply()
            }
            Result.success()
        }
    }
}
