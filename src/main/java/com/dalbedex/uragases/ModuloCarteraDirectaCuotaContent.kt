/*
 * Draws one installment (cuota) of a credit as text lines, an editable due-date field and a
 * signed-payment button. The button starts a coroutine in the given scope and branches on
 * isOnline: online it calls registrarPagoConFirmaYSincronizar at once, offline it stores an outbox
 * entry built from the same data. Both success paths end in registrarMovimientoCuota, which resets
 * the shared form states, clears the selection and bumps refresh. All shared state arrives as
 * MutableState objects held by the caller, so writes made here reach the surrounding screen.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * cuota supplies every displayed field, while saldoCuota comes in separately and drives both the
 * balance text and the fallback status.
 */
internal class ModuloCarteraDirectaCuotaContent(
    private val cuota: JSONObject,
    private val seleccionada: Boolean,
    private val saldoCuota: Double,
    private val c: JSONObject,
    private val cuotasFechasEditadasJson: MutableState<String>,
    private val scope: CoroutineScope,
    private val user: SessionUser,
    private val currentContext: Context,
    private val isOnline: Boolean,
    private val cuotaSeleccionadaId: MutableState<String>,
    private val status: MutableState<String>,
    private val selected: MutableState<JSONObject?>,
    private val refresh: MutableState<Int>,
    private val error: MutableState<String>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
                    // The title turns corporateGreen when this cuota is the selected one, matching
                    // the note drawn at the bottom.
                    Text(
                        "Cuota ${safeString(cuota, "numero_cuota")}",
                        fontWeight = FontWeight.Bold,
                        color = if (seleccionada) corporateGreen else textColor
                    )
                    // The nominal amount is read from the JSON as text and parsed before
                    // formatting, whereas the balance already arrives as a Double.
                    Text(
                        "Valor cuota: ${formatCOP(parseMoneyValue(safeString(cuota, "monto")))} | Saldo cuota: ${formatCOP(saldoCuota)}",
                        color = Color.DarkGray,
                        fontSize = 12.sp
                    )
                    // Keeps at most ten characters of fecha_vencimiento. A blank estado_cuota
                    // falls back to the balance: a saldoCuota of 0.0 or below shows Pagada, while
                    // 15000.0 shows Pendiente.
                    Text(
                        "Vence: ${safeString(cuota, "fecha_vencimiento").take(10)} | Estado: ${safeString(cuota, "estado_cuota").ifBlank { if (saldoCuota <= 0.0) "Pagada" else "Pendiente" }}",
                        color = Color.DarkGray,
                        fontSize = 11.sp
                    )
                    // Shows the value derived from cuotasFechasEditadasJson, c and cuota, and
                    // routes edits back through CuotaFechaEditadaChange with that same credit and
                    // cuota.
                    UragasesDateField(
                        label = "Editar fecha cuota ${safeString(cuota, "numero_cuota")}",
                        value = moduloCarteraDirectaCuotaFechaEditable(cuotasFechasEditadasJson, c, cuota),
                        onValueChange = CuotaFechaEditadaChange(c, cuota, cuotasFechasEditadasJson)
                    )
                    Button(
                        onClick = {
                            scope.launch {
                                // Clears any earlier error before the attempt, so only the outcome
                                // of this click is shown.
                                error.value = ""
                                if (isOnline) {
                                    // Pays the cuota identified by numero_cuota with
                                    // montoPreferido 0.0 and the edited dates loaded at click
                                    // time. The server message, or Pago registrado, becomes the
                                    // status. A fresh monto state is passed, so the reset inside
                                    // registrarMovimientoCuota touches no shared field. A failure
                                    // is wrapped in an Exception because mostrarErrorMovimiento
                                    // takes Exception, not Throwable.
                                    registrarPagoConFirmaYSincronizar(
                                        context = currentContext,
                                        user = user,
                                        credito = c,
                                        numeroCuotaPreferido = safeString(cuota, "numero_cuota").toSafeInt(),
                                        montoPreferido = 0.0,
                                        fechasEditadas = loadCuotasFechasEditadas(c)
                                    ).onSuccess { response ->
                                        registrarMovimientoCuota(
                                            message = response.optString("message", "Pago registrado"),
                                            esAjuste = false,
                                            currentContext = currentContext,
                                            status = status,
                                            cuotaSeleccionadaId = cuotaSeleccionadaId,
                                            monto = androidx.compose.runtime.mutableStateOf(""),
                                            c = c,
                                            selected = selected,
                                            refresh = refresh
                                        )
                                    }.onFailure { e -> mostrarErrorMovimiento(Exception(e.message, e), error) }
                                } else {
                                    // Offline, the payment is queued under
                                    // REGISTRAR_PAGO_CUOTA_CON_FIRMA instead of being sent. A
                                    // queue failure is shown directly, without the movimiento
                                    // prefix.
                                    enqueueOutbox(
                                        currentContext,
                                        user,
                                        "REGISTRAR_PAGO_CUOTA_CON_FIRMA",
                                        JSONObject().apply {
                                            put("id_cartera", safeString(c, "id_cartera"))
                                            put("credito", c)
                                            put("numero_cuota", safeString(cuota, "numero_cuota").toSafeInt())
                                            put("monto_pagado", 0.0)
                                            // A zero amount together with pago_completo true
                                            // mirrors the online call's montoPreferido of 0.0.
                                            put("pago_completo", true)
                                            put("fechasEditadas", loadCuotasFechasEditadas(c))
                                        }
                                    ).onSuccess {
                                        // Success here means only that the entry was stored, so
                                        // the status says the payment is pending.
                                        registrarMovimientoCuota(
                                            message = "Pago directo pendiente con firma.",
                                            esAjuste = false,
                                            currentContext = currentContext,
                                            status = status,
                                            cuotaSeleccionadaId = cuotaSeleccionadaId,
                                            monto = androidx.compose.runtime.mutableStateOf(""),
                                            c = c,
                                            selected = selected,
                                            refresh = refresh
                                        )
                                    }.onFailure { e -> error.value = "No se pudo guardar el pendiente: ${e.message}" }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = primaryOrange)
                    ) { Text("REGISTRAR PAGO FIRMADO") }
                    // This notice appears only for the cuota the caller marked as seleccionada.
                    if (seleccionada) {
                        Text(
                            "Abono aplicado primero a esta cuota",
                            color = corporateGreen,
                            fontWeight = FontWeight.Bold,
                            fontSize = 11.sp
                        )
                    }
        }
    }
}
