/*
 * Shows one adjustment ("ajuste") entry of a direct-credit account as a padded card: client name,
 * adjustment and credit ids, amount, date, optional registrar, and a row of action buttons. The
 * buttons do no work themselves. Each click object writes into shared MutableState holders passed
 * in by the caller, and whatever observes those holders reacts. CUOTAS is always present, while
 * EDITAR and ELIMINAR appear only when puedeRegistrarPago is true.
 */
package com.dalbedex.uragases

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

internal class ModuloCarteraDirectaCardContent(
    private val credito: JSONObject,
    private val ajuste: JSONObject,
    private val clientesById: Map<String, JSONObject>,
    private val remoteClientNamesById: LinkedHashMap<String, String>,
    private val selectedCuotasPage: MutableState<Int>,
    private val puedeRegistrarPago: Boolean,
    private val ajusteMontoEdicion: MutableState<String>,
    private val selected: MutableState<JSONObject?>,
    private val selectedCuotasLoaded: MutableState<Boolean>,
    private val ajusteEditando: MutableState<JSONObject?>,
    private val ajusteEliminando: MutableState<JSONObject?>,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
                                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                        // The name is resolved in three steps: credito's own
                                        // cliente_nombre, then a lookup by id_cliente through
                                        // clientesById and remoteClientNamesById, then a fixed
                                        // placeholder, so the title line is never blank.
                                        val clienteNombreCartera = safeString(credito, "cliente_nombre").ifBlank {
                                            moduloCarteraDirectaClienteNombre(clientesById, remoteClientNamesById, safeString(credito, "id_cliente"))
                                        }.ifBlank { "Cliente no identificado" }
                                        Text(clienteNombreCartera, color = textColor, fontWeight = FontWeight.Bold)
                                        // Both ids come from the adjustment itself, not from
                                        // credito, so they show whatever the ajuste record holds
                                        // even if it differs from the card's credit.
                                        Text("Ajuste #${safeString(ajuste, "id_abono")} | Crédito #${safeString(ajuste, "id_cartera")}", color = Color.DarkGray, fontSize = 11.sp)
                                        // The monto text is parsed to a number and then
                                        // reformatted, so the displayed amount does not depend on
                                        // how the raw string was stored.
                                        Text("AJUSTES A FAVOR: ${formatCOP(parseMoneyValue(safeString(ajuste, "monto")))}", color = primaryOrange, fontWeight = FontWeight.Bold)
                                        Text("Fecha: ${safeString(ajuste, "fecha")}", color = Color.DarkGray, fontSize = 11.sp)
                                        // When usuario_nombre is missing or blank, the whole
                                        // "Registrado por" line is left out instead of showing an
                                        // empty label.
                                        safeString(ajuste, "usuario_nombre").takeIf { it.isNotBlank() }?.let { usuario ->
                                            Text("Registrado por: $usuario", color = Color.DarkGray, fontSize = 11.sp)
                                        }
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                                            verticalAlignment = Alignment.Top
                                        ) {
                                            // remember is keyed on credito and selectedCuotasPage,
                                            // so the same click object is reused across
                                            // recompositions until one of those keys changes. The
                                            // other state holders it writes to are captured when
                                            // it is created.
                                            Button(
                                                onClick = remember(credito, selectedCuotasPage) { ModuloCarteraDirectaCuotasClick(credito, selected, selectedCuotasPage, selectedCuotasLoaded) },
                                                modifier = Modifier.weight(1f),
                                                colors = ButtonDefaults.buttonColors(containerColor = corporateGreen)
                                            ) {
                                                // The labels are kept to one unwrapped line so that
                                                // the equally weighted buttons stay the same height
                                                // when they share a narrow row.
                                                Text("CUOTAS", maxLines = 1, softWrap = false)
                                            }
                                            // Each button uses weight 1f. With permission, the
                                            // three buttons split the row into equal thirds.
                                            // Without it, CUOTAS alone fills the full width.
                                            if (puedeRegistrarPago) {
                                                Button(
                                                    onClick = remember(ajuste, ajusteMontoEdicion) {
                                                        ModuloCarteraDirectaEditarAjusteClick(ajuste, ajusteEditando, ajusteMontoEdicion)
                                                    },
                                                    modifier = Modifier.weight(1f),
                                                    colors = ButtonDefaults.buttonColors(containerColor = primaryOrange)
                                                ) {
                                                    Text("EDITAR", maxLines = 1, softWrap = false)
                                                }
                                                Button(
                                                    onClick = remember(ajuste) { ModuloCarteraDirectaEliminarAjusteClick(ajuste, ajusteEliminando) },
                                                    modifier = Modifier.weight(1f),
                                                    colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
                                                ) {
                                                    // White text is set explicitly for contrast against
                                                    // the red container.
                                                    Text("ELIMINAR", color = Color.White, maxLines = 1, softWrap = false)
                                                }
                                            }
                                        }
                                    }
                                
    }
}
