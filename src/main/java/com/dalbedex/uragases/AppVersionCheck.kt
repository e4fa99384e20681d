/*
 * Immutable data holding one version check result: current and latest version details, update flag
 * and message.
 */
package com.dalbedex.uragases

data class AppVersionCheck(
    val updateRequired: Boolean,
    val currentVersion: String,
    val currentStatus: String,
    val currentActive: Boolean,
    val latestVersion: String,
    val latestName: String,
    val apkUrl: String,
    val message: String
)
