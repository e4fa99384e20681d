/*
 * Renders one adjustment record, read from a JSONObject, as a padded column showing the amount in
 * COP, its id and date, and the registering user when one is present. When payment registration is
 * allowed, it adds Edit and Delete buttons. Their click handlers do not act directly: they are
 * built from ModuloCarteraDirectaEditarAjusteClick and ModuloCarteraDirectaEliminarAjusteClick,
 * which receive the caller's MutableState holders so the caller can react.
 */
package com.dalbedex.uragases

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * The ColumnScope receiver means this must be called inside a caller's Column.
 */
@Composable
internal fun ColumnScope.AjusteCardContent(
    ajuste: JSONObject,
    puedeRegistrarPago: Boolean,
    ajusteMontoEdicion: MutableState<String>,
    ajusteEditando: MutableState<JSONObject?>,
    ajusteEliminando: MutableState<JSONObject?>
) {
    Column(
        modifier = androidx.compose.ui.Modifier.padding(10.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
        horizontalAlignment = androidx.compose.ui.Alignment.Start
    ) {
        androidx.compose.material3.Text(
            text = "AJUSTES A FAVOR: " + formatCOP(parseMoneyValue(safeString(ajuste, "monto"))),
            color = primaryOrange,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
        )
        androidx.compose.material3.Text(
            text = "ID: ${safeString(ajuste, "id_abono")} | Fecha: ${safeString(ajuste, "fecha")}",
            color = androidx.compose.ui.graphics.Color.DarkGray,
            fontSize = 11.sp
        )
        val usuario = safeString(ajuste, "usuario_nombre")
        // A blank or whitespace-only name omits this line entirely instead of showing an empty
        // label.
        if (usuario.isNotBlank()) androidx.compose.material3.Text(
            text = "Registrado por: $usuario",
            color = androidx.compose.ui.graphics.Color.DarkGray,
            fontSize = 11.sp
        )
        // Without permission, the card is read-only and no buttons are composed.
        if (puedeRegistrarPago) {
            androidx.compose.foundation.layout.Row(
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                verticalAlignment = androidx.compose.ui.Alignment.Top
            ) {
                androidx.compose.material3.Button(
                    onClick = remember(ajuste, ajusteMontoEdicion) {
                        ModuloCarteraDirectaEditarAjusteClick(ajuste, ajusteEditando, ajusteMontoEdicion)
                    },
                    modifier = androidx.compose.ui.Modifier.weight(1f),
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = primaryOrange)
                ) {
                    androidx.compose.material3.Text(
                        text = "Editar",
                    )
                }
                androidx.compose.material3.Button(
                    onClick = remember(ajuste) {
                        ModuloCarteraDirectaEliminarAjusteClick(ajuste, ajusteEliminando)
                    },
                    modifier = androidx.compose.ui.Modifier.weight(1f),
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = androidx.compose.ui.graphics.Color.Red)
                    ) {
                        androidx.compose.material3.Text(
                            text = "Borrar",
                        )
                }

            }
        }
    }
}
