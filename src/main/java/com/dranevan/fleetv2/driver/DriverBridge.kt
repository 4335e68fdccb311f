/*
 * Lets JavaScript in the activity's web page start, stop and query the tracking service. Each call
 * compares the scheme, host and port of the page's current URL with one fixed origin.
 * startTracking also checks the endpoint in its config before handing the config to the activity
 * on the UI thread.
 */
package com.dranevan.fleetv2.driver

import android.net.Uri
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * JavaScript bridge exposed to the driver web page.
 *
 * Every method is a no-op (or reports "not tracking") unless the page that is
 * asking is the driver page itself.
 */
class DriverBridge(private val activity: MainActivity) {

    private val allowedOrigin = origin(BuildConfig.DRIVER_APP_URL)

    /**
     * Start (or refresh the config of) background tracking.
     *
     * @param configJson `{ url, token, moving_s, parked_s, title, text }`
     * @return false when the request does not originate from the driver page
     *         or the config is invalid.
     */
    @JavascriptInterface
    fun startTracking(configJson: String): Boolean {
        if (!fromOwnPage()) return false

        val config = runCatching { JSONObject(configJson) }.getOrNull() ?: return false
        // The upload endpoint must have the same origin as the page, so readings only go to that
        // host; a missing or unparseable url gives null and is rejected.
        if (origin(config.optString("url")) != allowedOrigin) return false
        if (config.optString("token").isEmpty()) return false

        // Bridge calls arrive off the UI thread, so the permission-and-start flow is posted to it.
        activity.runOnUiThread { activity.startTrackingWithPermission(config.toString()) }
        return true
    }

    @JavascriptInterface
    fun stopTracking() {
        if (!fromOwnPage()) return
        activity.runOnUiThread { LocationService.stop(activity) }
    }

    @JavascriptInterface
    fun isTracking(): Boolean = fromOwnPage() && LocationService.isOn(activity)

    @JavascriptInterface
    fun appVersion(): String = BuildConfig.VERSION_NAME

    private fun fromOwnPage(): Boolean = origin(activity.currentUrl) == allowedOrigin

    private fun origin(url: String?): String? {
        if (url == null) return null
        val u = runCatching { Uri.parse(url) }.getOrNull() ?: return null
        if (u.scheme.isNullOrEmpty() || u.host.isNullOrEmpty()) return null
        val port = if (u.port != -1) ":${u.port}" else ""
        return "${u.scheme}://${u.host}$port"
    }
}
