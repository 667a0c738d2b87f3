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
    const val LICENSE_SERVER_URL = "https://license-host.example/apps_suite/license.php"

    /** Customer portal */
    const val PORTAL_URL = "https://license-host.example/apps_suite/portal.php"

    /** Product store page */
    const val STORE_URL  = "https://license-host.example/apps_suite/product.php?slug=$APP_SLUG"
}
