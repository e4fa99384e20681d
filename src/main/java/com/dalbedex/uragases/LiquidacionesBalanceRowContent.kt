/*
 * Renders one saved balance row, held in a JSONObject, as a Compose column of text lines. It reads
 * the stored sales, collections, expenses and payment fields and looks up the day's collections in
 * totalsByDayAndBodega. From these it recomputes the amount to deposit and the pending balance
 * before display. An instance is built for each row and invoked like a composable.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class LiquidacionesBalanceRowContent(
    private val row: JSONObject,
    private val totalsByDayAndBodega: Map<String, Triple<Double, Double, Double>>,
    private val currentContext: Context,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(modifier = Modifier.padding(12.dp)) {
            // Keeps at most the first ten characters, used both as the shown day and as the day
            // passed to the totals lookup.
            val fecha = safeString(row, "fecha_balance").take(10)
            val bodegaName = safeString(row, "bodega_nombre")

            // Totales por (día, bodega); la bodega solo se usa para filtrar si es > 0.
            val bodegaIdForTotals = safeString(row, "id_bodega").toIntOrNull() ?: 0
            // Only the second value of the result is used; a missing or non-numeric id becomes 0
            // and is passed on as null.
            val (_, cobrosDia) = liquidacionesBalanceScreenTotalsForBodega(
                totalsByDayAndBodega,
                fecha,
                bodegaIdForTotals.takeIf { it > 0 },
            )

            val cobros = parseMoneyValue(safeString(row, "total_cobros"))
            // Si no hay cobros derivados del día pero sí guardados, se muestran los guardados.
            val cuadreDia = if (cobrosDia > 0.0 || cobros <= 0.0) cobrosDia else cobros

            val ventas = parseMoneyValue(safeString(row, "total_ventas"))
            val gastos = parseMoneyValue(safeString(row, "total_gastos"))

            // A blank total_abonar falls back to ventas + cobros - gastos, parsed back from its
            // string form. Example: ventas 100, cobros 20 and gastos 30 give 90; with cobrosDia 50
            // the recalculated total is 90 + (50 - 20) = 120.
            val totalAbonarGuardado = parseMoneyValue(
                safeString(row, "total_abonar").ifBlank { (ventas + cobros - gastos).toString() }
            )
            // Se suma la diferencia entre los cobros mostrados y los guardados.
            val totalAbonarRecalc = totalAbonarGuardado + (cuadreDia - cobros)

            // total_abonado_empresa takes precedence; abono_empresa is read only when it is blank.
            val abonadoReal = parseMoneyValue(safeString(row, "total_abonado_empresa").ifBlank { safeString(row, "abono_empresa") })
            val saldoGuardado = safeString(row, "saldo_pendiente_empresa")
            // A stored saldo_pendiente_empresa is shown as is. Otherwise the balance is the
            // recalculated total minus the amount paid, floored at zero, so 120 - 150 gives 0.
            val saldoReal = if (saldoGuardado.isNotBlank()) {
                parseMoneyValue(saldoGuardado)
            } else {
                if (totalAbonarRecalc <= 0.0) 0.0 else maxOf(0.0, totalAbonarRecalc - abonadoReal)
            }

            val estadoHistorial = liquidacionEstadoHistorialApp(row)
            val grupo = safeString(row, "grupo_liquidacion")

            // Uses bodegaNameById when the row has no bodega name.
            Text(
                text = "$fecha | ${bodegaName.ifBlank { bodegaNameById(currentContext, bodegaIdForTotals) }}",
                color = corporateGreen,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "REGISTRO: GUARDADO",
                color = corporateGreen,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            if (grupo.isNotBlank()) {
                Text("GRUPO: $grupo", color = Color.DarkGray, fontSize = 11.sp)
            }
            Text("VENTAS: ${formatCOP(ventas)} | COBROS CARTERA: ${formatCOP(cuadreDia)}", color = textColor)
            Text("GASTOS: ${formatCOP(gastos)} | A ABONAR: ${formatCOP(totalAbonarRecalc)}", color = textColor, fontSize = 12.sp)
            val infoAbono = "ABONADO EMPRESA: ${formatCOP(abonadoReal)} | SALDO GUARDADO: ${formatCOP(saldoReal)}"
            // Orange marks a positive balance, green a zero or negative one.
            Text(
                text = "$infoAbono | ESTADO: $estadoHistorial",
                color = if (saldoReal > 0.0) primaryOrange else corporateGreen,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            // Prefers soporte_archivo, then soporte_url, then the literal SIN SOPORTE.
            val soporte = safeString(row, "soporte_archivo").ifBlank { safeString(row, "soporte_url").ifBlank { "SIN SOPORTE" } }
            Text("SOPORTE: $soporte", color = Color.DarkGray, fontSize = 11.sp)
        }
    }
}
