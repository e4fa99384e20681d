/*
 * Wraps a row deletion as a no-argument callback. invoke returns at once and runs DeleteRowTask in
 * a new coroutine on the given scope, so the work ends if that scope is cancelled.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class LaunchDeleteRow(
    private val scope: CoroutineScope,
    private val config: ModuleConfig,
    private val context: Context,
    private val isOnline: Boolean,
    private val row: JSONObject,
    private val user: SessionUser,
    private val status: MutableState<String>,
    private val refreshKey: MutableState<Int>,
    private val error: MutableState<String?>
) : () -> Unit {
    /**
     * Each call launches its own task, so calling it twice starts two deletions of the same row.
     */
    override fun invoke() {
        scope.launch {
            DeleteRowTask(config, context, isOnline, row, user, status, refreshKey, error).invoke()
        }
    }
}
