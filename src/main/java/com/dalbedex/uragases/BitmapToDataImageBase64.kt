/*
 * Turns a photo or a picked file into a data URL string, so an image can travel as plain text
 * inside a JSON payload.
 */
package com.dalbedex.uragases

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

/** A photo as a "data:image/jpeg;base64,..." URL. */
fun bitmapToDataImageBase64(bitmap: Bitmap): String {
    val out = ByteArrayOutputStream()
    // JPEG at quality 80 trades some detail for a shorter string.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
    // NO_WRAP keeps the Base64 on a single line.
    return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

/** The file behind uri as a data URL with the content resolver's MIME type (an image gives "data:image/..."). */
fun imageUriToDataImageBase64(context: Context, uri: Uri): String {
    // A null stream from the resolver becomes an exception carrying the message the user sees.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw Exception("No se pudo leer el archivo seleccionado.")
    // image/jpeg is assumed when the resolver reports no type.
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    return "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
}
