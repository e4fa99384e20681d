/*
 * Flushes locally queued actions, then passes the (success, message) pair to
 * FlushPendingResultAction on the main thread so the shared Compose state is updated there.
 */
package com.dalbedex.uragases

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FlushPendingAction(
    private val currentContext: Context,
    private val pendingSalesRevision: MutableState<Int>,
    private val status: MutableState<String>,
    private val error: MutableState<String>,
) {
    suspend operator fun invoke() {
        val result: Pair<Boolean, String> = LocalDb.flushPendingActions(currentContext)
        // Switches to Main only after the flush call has returned.
        withContext(Dispatchers.Main) {
            FlushPendingResultAction(result, pendingSalesRevision, status, error)()
        }
    }
}
