/*
 * Keeps an Android app's license and trial state in one private SharedPreferences file and syncs
 * it with a license server through JSON POST requests. Each network method runs on Dispatchers.IO,
 * builds a JSONObject payload, sends it through postJson and writes the parsed reply into the
 * preferences. The read-only properties read those same keys back, so they reflect the latest
 * write. The trial path tries the server first and falls back to evaluateOfflineTrial, which only
 * reports an active trial after one online check has set trial_initialized.
 */
package com.example.license

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A different endpoint can be passed in; otherwise every request goes to the LicenseConfig
 * constant.
 */
class LicenseManager(
    private val context: Context,
    private val serverUrl: String = LicenseConfig.LICENSE_SERVER_URL
) {
    /**
     * Every key read or written below lives in this single file, so activation, trial and update
     * state share one store.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("app_license_vault", Context.MODE_PRIVATE)

    /**
     * Returns the stored id when it is non-blank. Otherwise it reads ANDROID_ID, and falls back to
     * a random UUID if the read throws, returns blank or returns one fixed rejected value. The
     * result is saved, so later reads and every server request send the same id even if ANDROID_ID
     * changes afterwards.
     */
    val deviceId: String
        get() {
            val savedId = prefs.getString("license_device_id", null)
            if (!savedId.isNullOrBlank()) return savedId
            val newId = try {
                android.provider.Settings.Secure.getString(
                    context.contentResolver,
                    android.provider.Settings.Secure.ANDROID_ID
                )
            } catch (e: Exception) {
                null
            }?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" } ?: java.util.UUID.randomUUID().toString()
            // apply() updates the in-memory map at once and writes to disk in the background, so
            // the next read already sees this id.
            prefs.edit().putString("license_device_id", newId).apply()
            return newId
        }

    /**
     * Rebuilt on each read; a manufacturer of "samsung" gives "Samsung <model> (Android
     * <release>)".
     */
    val deviceModel: String
        get() {
            val manufacturer = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
            val model = Build.MODEL
            val version = Build.VERSION.RELEASE
            return "$manufacturer $model (Android $version)"
        }

    /**
     * These getters fall back to not activated, "FREE", "Lifetime" and an empty name when a key is
     * missing, and the elvis also covers a null stored value.
     */
    val isActivated: Boolean get() = prefs.getBoolean("is_activated", false)
    val savedKey: String? get() = prefs.getString("license_key", null)
    val tier: String get() = prefs.getString("tier", "FREE") ?: "FREE"
    val expiresAt: String get() = prefs.getString("expires_at", "Lifetime") ?: "Lifetime"
    val customerName: String get() = prefs.getString("customer_name", "") ?: ""
    val isTrialInitialized: Boolean get() = prefs.getBoolean("trial_initialized", false)

    /**
     * Snapshot of the stored fields plus trial days left. Milliseconds to trial expiry are divided
     * by 86,400,000 and rounded up, so 36 hours left gives 1.5 and then 2. The result is 0 when no
     * expiry is stored or it has passed.
     */
    val licenseDetails: LicenseDetails
        get() {
            val now = System.currentTimeMillis()
            val trialExpiryEpoch = prefs.getLong("trial_expires_epoch", 0L)
            val diffTime = if (trialExpiryEpoch > 0) trialExpiryEpoch - now else 0L
            val daysLeft = if (diffTime > 0) Math.ceil(diffTime.toDouble() / (24 * 60 * 60 * 1000)).toInt() else 0

            return LicenseDetails(
                isActivated = isActivated,
                licenseKey = savedKey,
                tier = tier,
                expiresAt = expiresAt,
                customerName = customerName,
                deviceId = deviceId,
                deviceModel = deviceModel,
                trialDaysLeft = daysLeft,
                trialExpiresEpoch = trialExpiryEpoch
            )
        }

    /**
     * The key is trimmed and uppercased before it is sent and stored, so " abc-1 " becomes
     * "ABC-1". A blank key fails without any request. Server rejections, unparsable replies and
     * network exceptions all come back as Result.failure instead of being thrown.
     */
    suspend fun activate(key: String): Result<String> = withContext(Dispatchers.IO) {
        val trimmedKey = key.trim().uppercase()
        if (trimmedKey.isBlank()) return@withContext Result.failure(Exception("License Key cannot be empty."))

        try {
            val payload = JSONObject().apply {
                put("action", "activate")
                put("app_slug", "gpscbywpm")
                put("license_key", trimmedKey)
                put("device_id", deviceId)
                put("device_model", deviceModel)
                put("app_version", "1.0.1")
            }

            val responseStr = postJson(serverUrl, payload)
            val respObj = JSONObject(responseStr)

            // Missing reply fields default to tier "PRO" and expiry "Lifetime".
            if (respObj.optBoolean("success", false)) {
                val tierEdition = respObj.optString("tier", "PRO")
                val expDate = respObj.optString("expires_at", "Lifetime")
                val customer = respObj.optString("customer_name", "")
                val token = respObj.optString("token", "")

                // All fields go through one editor, so they are committed together with the
                // heartbeat time.
                prefs.edit().apply {
                    putBoolean("is_activated", true)
                    putString("license_key", trimmedKey)
                    putString("tier", tierEdition)
                    putString("expires_at", expDate)
                    putString("customer_name", customer)
                    putString("token", token)
                    putLong("last_heartbeat_epoch", System.currentTimeMillis())
                    apply()
                }

                return@withContext Result.success(respObj.optString("message", "License Activated Successfully!"))
            } else {
                val errMsg = respObj.optString("error", "Activation failed. Please verify key.")
                return@withContext Result.failure(Exception(errMsg))
            }
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    /**
     * Without a saved key it returns false and sends nothing. A successful reply with status
     * ACTIVE, or no status, refreshes the heartbeat and returns true. Any other status clears
     * is_activated.
     */
    suspend fun verify(): Boolean = withContext(Dispatchers.IO) {
        val key = savedKey ?: return@withContext false
        try {
            val payload = JSONObject().apply {
                put("action", "verify")
                put("app_slug", "gpscbywpm")
                put("license_key", key)
                put("device_id", deviceId)
            }
            val responseStr = postJson(serverUrl, payload)
            val respObj = JSONObject(responseStr)

            return@withContext if (respObj.optBoolean("success", false)) {
                val status = respObj.optString("status", "ACTIVE")
                if (status == "ACTIVE") {
                    prefs.edit().putLong("last_heartbeat_epoch", System.currentTimeMillis()).apply()
                    true
                } else {
                    prefs.edit().putBoolean("is_activated", false).apply()
                    false
                }
            } else {
                // Only these four failure statuses revoke locally; other failures and exceptions
                // return the current flag, so being offline does not deactivate the device.
                val errStatus = respObj.optString("status", "")
                if (errStatus == "UNBOUND" || errStatus == "EXPIRED" || errStatus == "SUSPENDED" || errStatus == "REVOKED") {
                    prefs.edit().putBoolean("is_activated", false).apply()
                    false
                } else {
                    isActivated
                }
            }
        } catch (e: Exception) {
            isActivated
        }
    }

    suspend fun deactivate(): Result<String> = withContext(Dispatchers.IO) {
        // Key and id are read before the request so the payload and the cleanup refer to the same
        // values.
        val key = savedKey
        val devId = deviceId
        try {
            // With no saved key, no request is sent and only the local fields are cleared.
            if (!key.isNullOrBlank()) {
                val payload = JSONObject().apply {
                    put("action", "deactivate")
                    put("license_key", key)
                    put("device_id", devId)
                }
                postJson(serverUrl, payload)
            }
            // expires_at is not removed, so expiresAt keeps its last value after deactivation.
            prefs.edit().apply {
                putBoolean("is_activated", false)
                remove("license_key")
                remove("tier")
                remove("customer_name")
                remove("token")
                apply()
            }
            return@withContext Result.success("Device unregistered successfully.")
        } catch (e: Exception) {
            // If the request throws, only is_activated is cleared; the key, tier, name and token
            // stay stored, and the call still returns success with a different message.
            prefs.edit().putBoolean("is_activated", false).apply()
            return@withContext Result.success("Device unregistered locally.")
        }
    }

    /**
     * An activated device returns Licensed without contacting the server. Unless forceOffline is
     * set, the server is asked first.
     */
    suspend fun checkTrial(forceOnline: Boolean = false, forceOffline: Boolean = false): TrialStatus = withContext(Dispatchers.IO) {
        if (isActivated) {
            return@withContext TrialStatus(
                isTrialActive = false,
                trialDaysLeft = 0,
                message = "Licensed",
                isHandshakeRequired = false,
                isLicensed = true
            )
        }

        if (!forceOffline) {
            try {
                val payload = JSONObject().apply {
                    put("action", "check_trial")
                    put("app_slug", "gpscbywpm")
                    put("app_name", "GPS Map Camera")
                    put("device_id", deviceId)
                    put("device_model", deviceModel)
                }

                val responseStr = postJson(serverUrl, payload)
                val respObj = JSONObject(responseStr)

                // Missing fields count as an active trial with 7 days. The expiry is then now + 7
                // × 86,400,000 = now + 604,800,000 ms.
                val trialActive = respObj.optBoolean("trial_active", true)
                val daysLeft = respObj.optInt("days_left", 7)
                val msg = respObj.optString("message", if (trialActive) "Trial is active ($daysLeft days remaining)." else "Trial has expired.")
                val expiresEpoch = respObj.optLong("trial_expires_epoch", System.currentTimeMillis() + (daysLeft * 24L * 60L * 60L * 1000L))
                val token = respObj.optString("token", "")

                // Setting trial_initialized and trial_last_known_epoch here is what later lets
                // evaluateOfflineTrial report an active trial.
                prefs.edit().apply {
                    putBoolean("trial_initialized", true)
                    putBoolean("cached_trial_active", trialActive)
                    putInt("cached_trial_days", daysLeft)
                    putString("cached_trial_message", msg)
                    putLong("trial_expires_epoch", expiresEpoch)
                    putString("trial_token", token)
                    putLong("trial_last_known_epoch", System.currentTimeMillis())
                    apply()
                }

                return@withContext TrialStatus(
                    isTrialActive = trialActive,
                    trialDaysLeft = daysLeft,
                    expiresEpoch = expiresEpoch,
                    message = msg,
                    isHandshakeRequired = false
                )
            } catch (e: Exception) {
            }
        }
        // Reached when forceOffline is set or the online request or parse threw.
        evaluateOfflineTrial()
    }

    /**
     * Checks run in a fixed order: licensed, never initialized (handshake required), clock
     * rollback, expiry, then active. The now parameter lets a caller supply the time being
     * evaluated.
     */
    fun evaluateOfflineTrial(now: Long = System.currentTimeMillis()): TrialStatus {
        if (isActivated) {
            return TrialStatus(false, 0, message = "Licensed", isHandshakeRequired = false, isLicensed = true)
        }
        if (!isTrialInitialized) {
            return TrialStatus(false, 0, message = "One-time internet connection required to start your 7-day free trial.", isHandshakeRequired = true)
        }
        val lastKnown = prefs.getLong("trial_last_known_epoch", 0L)
        val expiresEpoch = prefs.getLong("trial_expires_epoch", 0L)

        // Security check: detect clock rollback
        if (lastKnown > 0L && now < lastKnown - 60000L) {
            // A rollback is now more than 60,000 ms before the last recorded time. With a last
            // known time of 1,000,000, a now of 930,000 is rejected and 950,000 passes. The
            // recorded time is not lowered, so the check keeps failing until the clock catches up.
            prefs.edit().putBoolean("cached_trial_active", false).apply()
            return TrialStatus(false, 0, expiresEpoch, "Clock rollback detected. Please restore correct device time.")
        }

        // An expiry of 0 means none is stored, so this branch is skipped.
        if (expiresEpoch > 0L && now >= expiresEpoch) {
            prefs.edit()
                .putBoolean("cached_trial_active", false)
                .putInt("cached_trial_days", 0)
                .apply()
            return TrialStatus(false, 0, expiresEpoch, "Trial has expired.")
        }

        val diff = if (expiresEpoch > 0L) expiresEpoch - now else 0L
        // Rounded up by whole days, so 90,000,000 ms gives 1.04 and then 2. With no stored expiry
        // it reports 1 instead of 0.
        val daysLeft = if (diff > 0) Math.ceil(diff.toDouble() / (24 * 60 * 60 * 1000)).toInt() else 1

        // Advance recorded last time epoch
        prefs.edit()
            .putLong("trial_last_known_epoch", maxOf(lastKnown, now))
            .putInt("cached_trial_days", daysLeft)
            .apply()

        // Positional arguments: active, days left, expiry epoch, message.
        return TrialStatus(true, daysLeft, expiresEpoch, "Trial active ($daysLeft days remaining offline).")
    }

    /**
     * Returns null both for a reply without success and for any exception. The check timestamp is
     * stored only on success.
     */
    suspend fun checkUpdate(): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val payload = JSONObject().apply {
                put("action", "check_update")
                put("app_slug", "gpscbywpm")
                put("app_name", "GPS Map Camera")
            }

            val responseStr = postJson(serverUrl, payload)
            val respObj = JSONObject(responseStr)

            if (respObj.optBoolean("success", false)) {
                val name = respObj.optString("app_name", "GPS Map Camera")
                val version = respObj.optString("latest_version", "1.0.1")
                val url = respObj.optString("download_url", "https://apps.example/apps_suite/product.php?slug=gpscbywpm")
                val size = respObj.optString("file_size", "")
                val featuresList = respObj.optString("features", "")
                val minReq = respObj.optString("min_requirements", "")

                // Compared against the same "1.0.1" that activate sends as app_version.
                val isNewer = compareVersions(version, "1.0.1") > 0

                prefs.edit().putLong("last_update_check_epoch", System.currentTimeMillis()).apply()

                return@withContext UpdateInfo(
                    appName = name,
                    latestVersion = version,
                    downloadUrl = url,
                    fileSize = size,
                    features = featuresList,
                    minRequirements = minReq,
                    isUpdateAvailable = isNewer
                )
            }
            return@withContext null
        } catch (e: Exception) {
            return@withContext null
        }
    }

    /**
     * Leading "v" is stripped and non-numeric segments are dropped. Missing trailing segments
     * count as 0, so "v1.2" equals "1.2.0". Segments compare as numbers, so "1.10" against "1.9"
     * gives a positive result.
     */
    fun compareVersions(v1: String, v2: String): Int {
        val parts1 = v1.trim().removePrefix("v").split(".").mapNotNull { it.toIntOrNull() }
        val parts2 = v2.trim().removePrefix("v").split(".").mapNotNull { it.toIntOrNull() }

        val maxLen = maxOf(parts1.size, parts2.size)
        for (i in 0 until maxLen) {
            val n1 = if (i < parts1.size) parts1[i] else 0
            val n2 = if (i < parts2.size) parts2[i] else 0
            if (n1 != n2) {
                return n1.compareTo(n2)
            }
        }
        return 0
    }

    /**
     * Sends the payload as UTF-8 with 8,000 ms connect and read timeouts. A non-2xx code does not
     * throw here: the error body is returned, so callers such as verify can read its status field.
     * A reply that is not JSON makes the callers' JSONObject parse throw into their catch blocks.
     */
    private fun postJson(urlString: String, payload: JSONObject): String {
        val url = URL(urlString)
        val conn = url.openConnection() as HttpURLConnection
        conn.apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            doOutput = true
            connectTimeout = 8000
            readTimeout = 8000
        }

        conn.outputStream.use { os: OutputStream ->
            os.write(payload.toString().toByteArray(Charsets.UTF_8))
        }

        val responseCode = conn.responseCode
        val stream = if (responseCode in 200..299) {
            conn.inputStream
        } else {
            // Falls back to inputStream when there is no error body.
            conn.errorStream ?: conn.inputStream
        }

        BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { br ->
            return br.readText()
        }
    }
}
