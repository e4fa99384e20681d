/*
 * Turns the finished strokes and pad size into a Base64 string off the main thread, then clears
 * the encoding flag and passes the string to the callback.
 */
package com.dalbedex.uragases

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UragasesSignatureSaver(
    private val onSignatureCaptured: (String) -> Unit,
    private val lines: List<List<Offset>>,
    private val size: Size,
    private val encoding: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Encoding the strokes runs off the main thread.
        val encoded = withContext(Dispatchers.Default) {
            signatureLinesToBase64(lines, size)
        }
        // If signatureLinesToBase64 throws, this line is skipped, so the flag stays set and the
        // callback is not called.
        encoding.value = false
        onSignatureCaptured(encoded)
    }
}
