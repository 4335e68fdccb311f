/*
 * Tests LocationService against a local HttpServer that plays the portal: each upload's
 * Authorization header and readings land in uploads, and its reply is taken in order from replies.
 * Fixes enter through feedFix, and the persisted queue is read back from the location_service
 * preferences to check what the service keeps. A test scripts replies before the fix that triggers
 * an upload, then waits on uploads or polls with await.
 */
package com.dranevan.fleetv2.driver

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Notification
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

const val T0 = 1_700_000_000_000L // 2023-11-14T22:13:20Z

/** Feeds a fix taken [s] seconds after [start] through the LocationManager, as the system does. */
fun feedFix(s: Long, speed: Float = 0f, provider: String = GPS_PROVIDER, lat: Double = 52.0, start: Long = T0) {
    val fix = Location(provider).apply {
        // Wall time and elapsed realtime both move by s seconds, so either clock gives the same
        // gap between fixes; s = 30 puts the fix 30 000 ms after start.
        latitude = lat; longitude = 4.0; time = start + s * 1000; elapsedRealtimeNanos = s * 1_000_000_000
        accuracy = 5f; this.speed = speed
    }
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).simulateLocation(fix)
    // Running the main looper delivers the queued location callbacks before feedFix returns.
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** The portal's next replies, in order; with none left it answers 503. */
    private val replies = LinkedBlockingQueue<Pair<Int, String>>()
    private val uploads = LinkedBlockingQueue<Pair<String?, JSONArray>>()

    @Before
    fun startPortal() {
        server.createContext("/readings") { ex ->
            val body = JSONObject(ex.requestBody.readBytes().decodeToString())
            uploads.put(ex.requestHeaders.getFirst("Authorization") to body.getJSONArray("readings"))
            // Polling under the server's lock lets a test hold replies back by taking the same
            // lock, as aFixQueuedWhileAFullQueueIsSentIsKept does.
            val (code, reply) = synchronized(server) { replies.poll() } ?: (503 to "{}")
            if (code == 0) {
                // Starts a chunked reply, then drops the connection before its end.
                ex.sendResponseHeaders(200, 0)
                ex.responseBody.apply { write(reply.toByteArray()); flush() }
                // A scripted code of 0 is this marker, not a status: throwing from the handler
                // makes the server close the exchange, so the client gets a truncated body.
                throw java.io.IOException("connection dropped")
            }
            ex.sendResponseHeaders(code, reply.length.toLong())
            ex.responseBody.use { it.write(reply.toByteArray()) }
        }
        server.start()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(NETWORK_PROVIDER, true)
    }

    @After
    fun stopPortal() = server.stop(0)

    /**
     * The config is handed over through LocationService.start, while the service under test is
     * built separately with no intent of its own.
     */
    private fun startService(extra: String = "") = Robolectric.buildService(LocationService::class.java).also {
        val url = "http://127.0.0.1:${server.address.port}/readings"
        LocationService.start(app, """{"url":"$url","token":"t0k","title":"On shift"$extra}""")
        it.create().startCommand(0, 1)
    }

    private fun upload() = uploads.poll(10, TimeUnit.SECONDS)!!

    private fun queued() = JSONArray(app.getSharedPreferences("location_service", 0).getString("queue", "[]"))

    private fun await(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(20) }
    }

    @Test
    fun movingFixIsUploadedAtOnceUnderTheForegroundNotification() {
        val notification = shadowOf(startService().get()).lastForegroundNotification
        assertEquals("On shift", notification.extras.getString(Notification.EXTRA_TITLE))

        replies.put(200 to """{"data":{"tracking":true}}""")
        feedFix(0, speed = 10f)
        val (auth, readings) = upload()
        assertEquals("Bearer t0k", auth)
        val reading = readings.getJSONObject(0)
        // 10 m/s comes out as 36 km/h; accuracy is the 5 m that feedFix sets.
        assertEquals(listOf(52.0, 4.0, 5.0, 36.0), listOf("lat", "lng", "accuracy", "speed_kph").map(reading::getDouble))
        assertTrue(reading.isNull("heading"))
        assertEquals("2023-11-14T22:13:20Z", reading.getString("recorded_at"))
        await { queued().length() == 0 }
        assertTrue(LocationService.isOn(app))
    }

    @Test
    fun repliesDecideWhatIsKeptAndWhetherTrackingGoesOn() {
        val service = startService()
        // Batch sizes trace the rule: 503 keeps 1 reading, so the dropped reply's upload carries
        // 2; those are kept too, so the 400 gets 3 and discards them, leaving the 200 only its own
        // new reading.
        for ((step, reply) in listOf(503, 0, 400, 200).withIndex()) {
            replies.put(reply to "{}")
            feedFix(60L * step, speed = 10f)
            // 5xx and a failed reply keep the batch; a 4xx drops it.
            assertEquals(listOf(1, 2, 3, 1)[step], upload().second.length())
        }
        await { queued().length() == 0 }
        assertTrue(LocationService.isOn(app))

        replies.put(200 to """{"data":{"tracking":false}}""")
        feedFix(300, speed = 10f)
        upload()
        await { shadowOf(service.get()).isStoppedBySelf } // stopSelf comes after the flag is cleared
        assertFalse(LocationService.isOn(app))
        service.destroy()

        val again = startService()
        // A 401 stops tracking just as tracking false does, and the check below shows nothing is
        // left queued.
        replies.put(401 to "{}")
        feedFix(360, speed = 10f)
        upload()
        await { shadowOf(again.get()).isStoppedBySelf }
        assertFalse(LocationService.isOn(app))
        assertEquals(0, queued().length())
    }

    @Test
    fun fixesAreThinnedByIntervalAndProvider() {
        startService(""","parked_s":60""")
        feedFix(0)
        feedFix(30) // within the parked interval
        feedFix(90, provider = NETWORK_PROVIDER) // past the interval, but a coarse fix soon after GPS
        feedFix(130, provider = NETWORK_PROVIDER)
        // Kept are the fixes at 0 s and 130 s; the second assertion checks the latter by its time,
        // T0 plus 130 s.
        val kept = queued()
        assertEquals(2, kept.length())
        assertEquals("2023-11-14T22:15:30Z", kept.getJSONObject(1).getString("recorded_at"))
    }

    @Test
    fun queueKeepsTheNewest500() {
        startService(""","parked_s":0""")
        for (i in 0L until 502) feedFix(i * 10) // the service asks for fixes at most every 10 s
        // 502 fixes 10 s apart overflow the 500 slots by two, so the oldest kept is the fix at 20
        // s.
        val kept = queued()
        assertEquals(500, kept.length())
        assertEquals("2023-11-14T22:13:40Z", kept.getJSONObject(0).getString("recorded_at"))
    }

    @Test
    fun aFixQueuedWhileAFullQueueIsSentIsKept() {
        // Pre-fills the stored queue with 500 placeholder entries, a JSON array of the numbers 0
        // to 499.
        app.getSharedPreferences("location_service", 0).edit().putString("queue", "${List(500) { it }}").commit()
        startService(""","parked_s":0""")
        synchronized(server) { // holds the reply back
            feedFix(0, speed = 10f)
            upload()
            // This fix arrives while the upload above is still waiting for its reply; after the
            // 200 it is the only entry left.
            feedFix(10)
            replies.put(200 to "{}")
        }
        await { queued().length() < 500 }
        assertEquals(1, queued().length())
    }

    @Test
    fun stopSendsWhatIsLeftAndARestartedServiceThenExits() {
        val service = startService()
        feedFix(0) // parked: queued, not sent yet
        replies.put(200 to "{}")
        // stop clears the on flag at once; the leftover parked reading is still uploaded after
        // stop and destroy.
        LocationService.stop(app)
        assertFalse(LocationService.isOn(app))
        service.destroy() // as the system does after stopService
        assertEquals(1, upload().second.length())

        // Started again with tracking off, as the system may restart a service, it stops itself
        // before posting any foreground notification.
        val restarted = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(restarted).isStoppedBySelf)
        assertNull(shadowOf(restarted).lastForegroundNotification)
    }
}
