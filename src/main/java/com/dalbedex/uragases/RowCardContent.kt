package com.dalbedex.uragases

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun ColumnScope.RowCardContent(
    config: ModuleConfig,
    row: JSONObject,
    context: Context,
    canEdit: Boolean,
    canDelete: Boolean,
    scope: CoroutineScope,
    user: SessionUser,
    isOnline: Boolean,
    editing: MutableState<JSONObject?>,
    form: MutableState<Map<String, String>>,
    showForm: MutableState<Boolean>,
    status: MutableState<String>,
    refreshKey: MutableState<Int>,
    error: MutableState<String>
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(describeRow(config, row, context), color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        val secondary = rowSecondaryDescription(config, row, context)
        if (secondary.isNotBlank()) Text(secondary, color = Color.Gray, fontSize = 12.sp)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            if (canEdit) Text("✏️ Editar", color = corporateGreen, fontWeight = FontWeight.Bold, modifier = Modifier.clickable {
                // Editing and form are filled from this row before showForm is raised, so the form
                // never opens with an empty or stale row.
                editing.value = row
                form.value = formFromJson(config, row)
                showForm.value = true
            }.padding(8.dp))
            if (canDelete) Text("🗑️ Eliminar", color = Color.Red, fontWeight = FontWeight.Bold, modifier = Modifier.clickable {
                scope.launch {
                    runCatching {
                        // A row with no usable id field reads as 0, so only positive ids reach the
                        // server; otherwise the click does nothing and shows no message.
                        val id = optLong(row, config.idField, 0L)
                        if (id > 0L) {
                            deleteServerEntity(config.entity, id, user.token, context)
                            status.value = "Eliminado correctamente en MySQL"
                            // The status is set and refreshKey is changed only after
                            // deleteServerEntity returns without throwing.
                            refreshKey.value++
                        }
                    }.onFailure {
                        // isOnline is the value captured when this card was composed, so an
                        // offline failure replaces the exception text with the fixed connectivity
                        // message.
                        if (isOnline) error.value = it.message ?: "Error eliminando" else error.value = "Usuarios de sistema requiere internet."
                    }
                }
            }.padding(8.dp))
        }
    }
}
