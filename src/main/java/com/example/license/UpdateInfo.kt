package com.example.license

/**
 * Information about the latest available version of the application.
 */
data class UpdateInfo(
    val appName: String,
    val latestVersion: String,
    val downloadUrl: String,
    val fileSize: String,
    val features: String,
    val minRequirements: String = "",
    val isUpdateAvailable: Boolean = false
)
