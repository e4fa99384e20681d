/*
 * Posts a single info-icon notification that clears when tapped and returns whether it was handed
 * to NotificationManager.
 */
package com.dalbedex.uragases

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** Posts a notification on channel uragases_ch; false when notifications are not allowed. */
fun enviarNotificacionGlobal(context: Context, title: String, bodyText: String, notificationId: Int = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()): Boolean {
    // From API 33, posting needs the runtime POST_NOTIFICATIONS grant; below that, only the app's
    // notification setting is checked.
    if (Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) return false
    val manager = context.getSystemService(NotificationManager::class.java) ?: return false
    if (!manager.areNotificationsEnabled()) return false
    val notification = Notification.Builder(context, "uragases_ch")
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(title)
        .setContentText(bodyText)
        .setStyle(Notification.BigTextStyle().bigText(bodyText))
        .setAutoCancel(true)
        .build()
    // The default id comes from the clock modulo Int.MAX_VALUE, so separate calls keep separate
    // notifications, while reusing an id replaces the earlier one.
    manager.notify(notificationId, notification)
    return true
}
