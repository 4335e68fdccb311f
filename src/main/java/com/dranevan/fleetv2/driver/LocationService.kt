/*
 * Runs a foreground service that takes location fixes from the GPS and network providers, thins
 * them by a moving or parked interval, and queues each kept fix in SharedPreferences. A single
 * background thread posts the queue to the configured URL with a bearer token every 30 seconds,
 * and also right after each moving fix. The server's reply decides whether the sent readings are
 * removed and whether tracking stops. The companion functions write the config and the "on" flag
 * before starting or stopping the service, and onStartCommand reads both back, so a restarted
 * service resumes or exits on its own.
 */
package com.dranevan.fleetv2.driver

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Foreground location tracking for drivers.
 *
 * Collects native location fixes, filters them by movement / elapsed time,
 * and POSTs them to the tracking endpoint given in the config.
 *
 * Persisted state lives in SharedPreferences:
 *   config  - the JSON payload from DriverBridge.startTracking()
 *   on      - whether tracking is meant to be running
 *   queue   - unsent readings ({lat,lng,accuracy,speed_kph,heading,recorded_at})
 */
class LocationService : Service(), LocationListener {

    private lateinit var locationManager: LocationManager
    /**
     * One thread runs every flush, so two uploads of the same queue never overlap.
     */
    private val sender: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Guards against adding a second periodic flush when onStartCommand runs again to refresh the
     * config.
     */
    private var scheduled = false

    private var config = JSONObject()
    /**
     * Kept only in memory, so the first fix after the service is created is always queued.
     */
    private var lastKept: Location? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        // The config is reloaded on every start so that a refreshed token, URL or intervals take
        // effect; unparseable JSON becomes an empty object and fails the url check below.
        config = runCatching { JSONObject(prefs.getString("config", "{}")!!) }.getOrDefault(JSONObject())

        // Not meant to be running, no endpoint, or no permission: done here.
        if (!prefs.getBoolean("on", false) || config.optString("url").isEmpty() || !hasLocationPermission()) {
            stopSelf()
            return START_NOT_STICKY
        }

        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else {
            0
        }
        // Foreground status with the location type has to come before location updates, or
        // background tracking is not allowed on newer Android versions.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), type)

        listen()

        if (!scheduled) {
            scheduled = true
            // The first upload happens 5 seconds after start, and each later one 30 seconds after
            // the previous one has finished.
            sender.scheduleWithFixedDelay({ flush() }, 5, 30, TimeUnit.SECONDS)
        }

        return START_STICKY
    }

    private fun listen() {
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Clears any earlier registration, so a repeated start does not deliver each fix twice.
        locationManager.removeUpdates(this)

        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
            if (locationManager.isProviderEnabled(provider)) {
                // Asks for a fix at most every 10 seconds with no distance threshold, delivered on
                // the main thread. Only providers that are enabled at this moment are used.
                locationManager.requestLocationUpdates(provider, 10_000L, 0f, this, Looper.getMainLooper())
            }
        }
    }

    override fun onLocationChanged(loc: Location) {
        val prev = lastKept
        // The fix counts as moving above 2 m/s (7.2 km/h) or when it lies more than 50 m from the
        // last kept fix.
        val moving = loc.speed > 2f || (prev != null && prev.distanceTo(loc) > 50f)
        // Worked example: with no config values, a parked fix needs 180 × 1000 = 180000 ms since
        // the last kept one, so a fix 100 s later is dropped.
        val intervalMs = config.optInt(
            if (moving) "moving_s" else "parked_s",
            if (moving) 30 else 180
        ) * 1000L

        if (prev != null) {
            // Worked example for the next check: with a 30 s moving interval, a network fix 60 s
            // after a GPS fix passes this test, but it is still dropped because it falls within
            // 120000 ms.
            if (loc.time - prev.time < intervalMs) return
            // Coarse network fixes are skipped shortly after a GPS fix.
            if (loc.provider == LocationManager.NETWORK_PROVIDER &&
                prev.provider == LocationManager.GPS_PROVIDER &&
                loc.time - prev.time < NETWORK_AFTER_GPS_MS
            ) return
        }
        lastKept = loc

        val reading = JSONObject()
            .put("lat", loc.latitude)
            .put("lng", loc.longitude)
            .put("accuracy", if (loc.hasAccuracy()) loc.accuracy.toDouble() else JSONObject.NULL)
            .put("speed_kph", if (loc.hasSpeed()) loc.speed * 3.6 else JSONObject.NULL)
            .put("heading", if (loc.hasBearing()) loc.bearing.toDouble() else JSONObject.NULL)
            .put("recorded_at", iso(loc.time))

        // The listener runs on the main thread and flush runs on the sender thread, so every
        // read-modify-write of the queue holds this lock.
        synchronized(this) {
            val queue = queue()
            queue.put(reading)
            saveQueue(queue)
        }

        // Send moving fixes right away.
        if (moving) sender.execute { flush() }
    }

    /** Sends the whole queue. Drops batches the server positively rejects. */
    private fun flush() {
        // Takes a snapshot under the lock and sends it without the lock. Readings added meanwhile
        // sit after the snapshot's last entry and survive clearSent.
        val batch = synchronized(this) { queue() }
        if (batch.length() == 0) return

        val (code, body) = try {
            val conn = (URL(config.getString("url")).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 30_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer ${config.getString("token")}")
            }
            conn.outputStream.use {
                it.write(JSONObject().put("readings", batch).toString().toByteArray())
            }
            val code = conn.responseCode
            val body = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            conn.disconnect()
            code to body
        } catch (e: Exception) {
            // Any failure, such as a missing url or token, a timeout or no network, leaves the
            // queue untouched.
            return // offline / unreachable: keep the batch queued for next time
        }

        when {
            code == 401 || code == 403 -> {
                // Unauthorized: drop the batch and stop tracking.
                clearSent(batch)
                stopTracking()
            }
            code in 200..299 -> {
                clearSent(batch)
                // A missing or unreadable body, or a missing data.tracking field, counts as true;
                // only an explicit false ends tracking.
                val keepGoing = runCatching {
                    JSONObject(body).getJSONObject("data").optBoolean("tracking", true)
                }.getOrDefault(true)
                if (!keepGoing) stopTracking()
            }
            code in 400..499 -> clearSent(batch) // client error: drop the batch
            else -> Unit // 5xx / transient: keep and retry
        }
    }

    /**
     * Clears the flag as well as stopping, so a sticky restart exits at once instead of resuming.
     */
    private fun stopTracking() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("on", false).apply()
        stopSelf()
    }

    // ---- queue ----------------------------------------------------------------

    private fun queue(): JSONArray {
        val raw = getSharedPreferences(PREFS, MODE_PRIVATE).getString("queue", "[]")
        return runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
    }

    private fun saveQueue(queue: JSONArray) {
        // Keeps the newest MAX_QUEUE readings. For example, 502 entries keep indexes 2 to 501, and
        // the two oldest are dropped.
        val trimmed = if (queue.length() > MAX_QUEUE) {
            val out = JSONArray()
            for (i in (queue.length() - MAX_QUEUE) until queue.length()) out.put(queue.get(i))
            out
        } else {
            queue
        }
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("queue", trimmed.toString()).apply()
    }

    private fun clearSent(sent: JSONArray) {
        synchronized(this) {
            val queue = queue()
            val remaining = JSONArray()
            // Keeps what follows the last entry sent; trimming may have dropped the first ones.
            val last = sent.get(sent.length() - 1).toString()
            val start = (0 until queue.length()).indexOfFirst { queue.get(it).toString() == last } + 1
            for (i in start until queue.length()) remaining.put(queue.get(i))
            saveQueue(remaining)
        }
    }

    // ---- notification ---------------------------------------------------------

    private fun notification(): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created once and reused on later starts.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.tracking_channel), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(config.optString("title", getString(R.string.tracking_title)))
            .setContentText(config.optString("text", getString(R.string.tracking_text)))
            .setContentIntent(open)
            .setOngoing(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    // ---- helpers --------------------------------------------------------------

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * A new formatter is built on each call, set to UTC with a literal Z suffix, so calls from
     * either thread don't share its state.
     */
    private fun iso(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(ms))

    override fun onDestroy() {
        if (::locationManager.isInitialized) locationManager.removeUpdates(this)
        // This task was submitted before shutdown, so it still runs. The periodic flush does not
        // run again after shutdown.
        sender.execute { flush() } // send what is left before shutting down
        sender.shutdown()
        super.onDestroy()
    }

    override fun onProviderEnabled(provider: String) = Unit

    override fun onProviderDisabled(provider: String) = Unit

    @Deprecated("Needed below API 29")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

    companion object {
        private const val CHANNEL = "tracking"
        private const val NOTIFICATION_ID = 42
        private const val PREFS = "location_service"
        private const val MAX_QUEUE = 500
        private const val NETWORK_AFTER_GPS_MS = 120_000L

        /**
         * The config and flag are saved before the service starts because onStartCommand reads
         * them from preferences, not from the intent.
         */
        fun start(context: Context, configJson: String) {
            context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("config", configJson)
                .putBoolean("on", true)
                .apply()
            ContextCompat.startForegroundService(context, Intent(context, LocationService::class.java))
        }

        fun stop(context: Context) {
            context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("on", false).apply()
            context.stopService(Intent(context, LocationService::class.java))
        }

        /**
         * Reports the stored flag, not whether the service process is actually running.
         */
        fun isOn(context: Context): Boolean =
            context.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("on", false)
    }
}
