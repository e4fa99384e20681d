/*
 * Draws the body of one record's card: a bold title, an optional gray secondary line, then
 * right-aligned edit and delete actions that appear only when their permission flag is true.
 * OpenEditForm and LaunchDeleteRow build the click handlers from the row and the caller's
 * MutableState holders, which are passed straight through so the handlers share the screen's
 * state.
 */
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
import org.json.JSONObject

/**
 * Declared on ColumnScope, so it can only be called from inside a Column's content.
 */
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
    error: MutableState<String?>
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(describeRow(config, row, context), color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        val secondary = rowSecondaryDescription(config, row, context)
        // A blank secondary text draws nothing, so rows without it take no extra line.
        if (secondary.isNotBlank()) Text(secondary, color = Color.Gray, fontSize = 12.sp)
        // With both canEdit and canDelete false, this row is still laid out but stays empty.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // clickable comes before padding, so the 8dp padding is part of the tap area.
            if (canEdit) Text("✏️ Editar", color = corporateGreen, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = OpenEditForm(row, config, editing, form, showForm)).padding(8.dp))
            if (canDelete) Text("🗑️ Eliminar", color = Color.Red, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = LaunchDeleteRow(scope, config, context, isOnline, row, user, status, refreshKey, error)).padding(8.dp))
        }
    }
}
