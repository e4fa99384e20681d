/*
 * Delegates encoding of an image Uri to imageUriToDataImageBase64 unchanged.
 */
package com.dalbedex.uragases

import android.content.Context
import android.net.Uri

fun liquidacionesBalanceImageEncoded(context: Context, uri: Uri): String {
    return imageUriToDataImageBase64(context, uri)
}
