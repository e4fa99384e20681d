/*
 * Captures a finger signature and turns it into a PNG data URL. UragasesSignaturePadDragHandler
 * adds points to currentLine and moves finished strokes into lines. The canvas draws both, and
 * onSizeChanged records the pad's pixel size. "Aceptar firma" sets encoding and launches
 * UragasesSignatureSaver with the strokes and that size. While busy or encoding, the buttons are
 * disabled and the drag handler is rebuilt with that flag.
 */
package com.dalbedex.uragases

import android.graphics.Bitmap
import android.graphics.Paint
import android.util.Base64

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.launch

/** The strokes drawn black on white at the pad's size, as a "data:image/png;base64,…" URL. */
fun signatureLinesToBase64(lines: List<List<Offset>>, size: Size): String {
    // Size.Zero from a pad not yet measured still gives a 1×1 bitmap, because each side is at
    // least 1.
    val bitmap = Bitmap.createBitmap(size.width.toInt().coerceAtLeast(1), size.height.toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    canvas.drawColor(android.graphics.Color.WHITE)
    // Matches the on-screen stroke width of 4 in black.
    val paint = Paint().apply { color = android.graphics.Color.BLACK; strokeWidth = 4f; style = Paint.Style.STROKE; isAntiAlias = true }
    // Consecutive points are joined, so a stroke of a single point draws nothing.
    lines.forEach { line -> line.zipWithNext { a, b -> canvas.drawLine(a.x, a.y, b.x, b.y, paint) } }
    val out = ByteArrayOutputStream()
    // PNG is lossless, so the quality argument of 100 has no effect.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
    // NO_WRAP keeps the base64 text on one line, with no line breaks inside the URL.
    return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

/** The client signs with a finger; "Aceptar firma" encodes the strokes and hands them to onSignatureCaptured. */
@Composable
fun UragasesSignaturePad(busy: Boolean, onSignatureCaptured: (String) -> Unit, onCancel: () -> Unit) {
    // lines holds the finished strokes; currentLine holds the stroke being drawn.
    val lines = remember { mutableStateOf<List<List<Offset>>>(emptyList()) }
    val currentLine = remember { mutableStateOf<List<Offset>>(emptyList()) }
    // Set on accept; lets the pad show its own busy state while the strokes are encoded.
    val encoding = remember { mutableStateOf(false) }
    // The measured canvas size, so the saved image matches the pixels on screen.
    val size = remember { mutableStateOf(Size.Zero) }
    val scope = rememberCoroutineScope()
    // Either the caller's busy flag or this pad's own encoding disables everything.
    val ocupado = busy || encoding.value
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Firma del cliente", color = textColor)
        // pointerInput is keyed on ocupado, and remember(ocupado) keeps one handler per value, so
        // the gesture restarts with the new flag only when ocupado changes.
        Canvas(
            Modifier.fillMaxWidth().height(220.dp).background(Color.White).border(1.dp, Color.Gray)
                .onSizeChanged { size.value = it.toSize() }
                .pointerInput(ocupado, remember(ocupado) { UragasesSignaturePadDragHandler(ocupado, currentLine, lines) })
        ) {
            (lines.value + listOf(currentLine.value)).forEach { line ->
                line.zipWithNext { a, b -> drawLine(Color.Black, a, b, strokeWidth = 4f) }
            }
        }
        // All three buttons share ocupado.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Clears both the finished strokes and the stroke in progress.
            OutlinedButton(onClick = { lines.value = emptyList(); currentLine.value = emptyList() }, enabled = !ocupado) { Text("Limpiar") }
            OutlinedButton(onClick = onCancel, enabled = !ocupado) { Text("Cancelar") }
            // encoding is set before the launch, so the buttons disable at once. The strokes and
            // size are read at the moment of the click.
            Button(onClick = {
                encoding.value = true
                scope.launch { UragasesSignatureSaver(onSignatureCaptured, lines.value, size.value, encoding)() }
            }, enabled = !ocupado) { Text(if (ocupado) "Guardando…" else "Aceptar firma") }
        }
    }
}
