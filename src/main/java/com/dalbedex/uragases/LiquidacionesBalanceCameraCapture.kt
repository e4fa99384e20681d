/*
 * Encodes the camera bitmap on the Default dispatcher, then passes the result to appendSupport
 * tagged CAMARA for the given day; any exception becomes an error message in status.
 */
package com.dalbedex.uragases

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun liquidacionesBalanceCameraCapture(
    day: String,
    bitmap: Bitmap,
    status: MutableState<String>,
    soportes: MutableState<List<JSONObject>>,
    soporteBase64: MutableState<String>,
    processingSupport: MutableState<Boolean>,
) {
    try {
        val encoded = withContext(Dispatchers.Default) { bitmapToDataImageBase64(bitmap) }
        appendSupport(status, soportes, soporteBase64, day, encoded, "CAMARA")
    } catch (e: Exception) {
        status.value = "ERROR: NO SE PUDO PROCESAR LA FOTO: ${e.message ?: e.javaClass.simpleName}"
    } finally {
        // Runs on success and on failure alike, so the caller's busy flag is always released here.
        processingSupport.value = false
    }
}
