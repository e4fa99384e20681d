/*
 * Records freehand strokes from pointer drags into shared Compose state. Each drag builds the
 * current stroke point by point, and the end of the drag moves that stroke into the list of
 * finished lines.
 */
package com.dalbedex.uragases

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class UragasesSignaturePadDragHandler(
    private val busy: Boolean,
    private val currentLine: MutableState<List<Offset>>,
    private val lines: MutableState<List<List<Offset>>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // While busy, gesture detection never starts, so no points are recorded.
        if (busy) return
        detectDragGestures(
            onDragStart = { start -> currentLine.value = listOf(start) },
            // A finished stroke is moved into the list of lines and the current stroke is reset.
            onDragEnd = {
                if (currentLine.value.isNotEmpty()) {
                    // The list is replaced rather than changed in place, so the MutableState sees
                    // a new value.
                    lines.value = lines.value + listOf(currentLine.value)
                    currentLine.value = emptyList()
                }
            },
            onDrag = { change, _ ->
                change.consume()
                currentLine.value = currentLine.value + change.position
            },
        )
    }
}
