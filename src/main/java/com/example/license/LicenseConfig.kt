package com.example.license

/**
 * STORE_URL embeds APP_SLUG at compile time, so changing the slug also changes the store link.
 */
object LicenseConfig {
    // ── Product identity ─────────────────────────────────────────────────────
    const val APP_SLUG  = "gpscbywpm"
    const val APP_NAME  = "GPS Map Camera"
    const val APP_VERSION = "1.0.1"

    // ── Server URLs ───────────────────────────────────────────────────────────

    /** License server API */
    // The JVM system property license.server.url overrides it; read on each use so a change applies.
    val LICENSE_SERVER_URL: String
        get() = System.getProperty("license.server.url", "https://license-host.example/apps_suite/license.php")

    /** Customer portal */
    const val PORTAL_URL = "https://license-host.example/apps_suite/portal.php"

    /** Product store page */
    const val STORE_URL  = "https://license-host.example/apps_suite/product.php?slug=$APP_SLUG"
}
