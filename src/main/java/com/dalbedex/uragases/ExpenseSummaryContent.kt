/*
 * Renders one stored expense record, held as a JSON object, as a padded column of labeled text
 * lines. Each field is read through safeString with a fallback label when blank, and the account
 * and warehouse ids are resolved to names through lookups that use the context.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

class ExpenseSummaryContent(
    private val g: JSONObject,
    private val currentContext: Context,
) {
    @Composable
    fun ColumnScope.Content() {
                            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                Text(safeString(g, "concepto"), color = textColor, fontWeight = FontWeight.Bold)
                                // Falls back in order: the lookup by id (a non-numeric id becomes
                                // 0), then the stored cuenta_puc_nombre, then "SIN CUENTA" when
                                // both are blank.
                                val cuentaPucTexto = cuentaPucNameById(currentContext, safeString(g, "id_cuenta").toIntOrNull() ?: 0).ifBlank { safeString(g, "cuenta_puc_nombre").ifBlank { "SIN CUENTA" } }
                                Text("Cuenta PUC: $cuentaPucTexto", color = corporateGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                Text("Total: ${formatCOP(parseMoneyValue(safeString(g, "total")))} | ${safeString(g, "metodo_pago")}", color = primaryOrange, fontWeight = FontWeight.Bold)
                                // Keeps at most 16 characters: a 19-character value loses its last
                                // 3, and a shorter one is shown whole.
                                val fecha = safeString(g, "fecha_gasto").take(16)
                                // A missing, non-numeric, zero or negative id skips the lookup and
                                // shows the company-wide label.
                                val bod = if ((safeString(g, "id_bodega").toIntOrNull() ?: 0) <= 0) "GASTO GENERAL DE LA EMPRESA" else bodegaNameById(currentContext, safeString(g, "id_bodega").toIntOrNull() ?: 0)
                                Text("Fecha: $fecha | Alcance: $bod", color = Color.DarkGray, fontSize = 11.sp)
                                if (safeString(g, "proveedor").isNotBlank()) Text("Proveedor: ${safeString(g, "proveedor")}", color = Color.DarkGray, fontSize = 11.sp)
                                // SaveExpenseAction always writes a non-blank soporte_archivo,
                                // using "SOPORTE PENDIENTE" for a blank name, so records it saved
                                // show that value here rather than the URL or the pending label.
                                val soporte = safeString(g, "soporte_archivo").ifBlank { safeString(g, "soporte_url").ifBlank { "PENDIENTE DE SINCRONIZAR" } }
                                Text("Soporte: $soporte", color = corporateGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
    }
}
