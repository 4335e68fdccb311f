/*
 * Plays one shift through the app under Robolectric and prints each step as narration instead of
 * asserting: the page's bridge calls, the location grant, the service's foreground start, four GPS
 * fixes and the draining of the upload queue. It reuses launch, bridge and allowLocation from
 * MainActivityTest.kt and feedFix from LocationServiceTest.kt.
 */
package com.dranevan.fleetv2.driver

import android.app.Notification
import android.content.pm.PackageManager.PERMISSION_GRANTED
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start's example (stubs/start.sh), kept out of the tests by its name. */
@RunWith(RobolectricTestRunner::class)
class DriveExample {

    @Test
    fun drive() {
        val app = RuntimeEnvironment.getApplication()
        val activity = launch()
        println("launcher: MainActivity shows ${shadowOf(activity.webView).lastLoadedUrl}")
        val page = activity.bridge
        println("page: appVersion() -> ${page.appVersion()}")
        val token = System.getProperty("portal.token")
        val config = """{"url":"https://app.driver-portal.example/api/readings","token":"$token","title":"On shift"}"""
        println("page: startTracking(url, token) -> ${page.startTracking(config)}")
        println("driver: allows; system grants ${activity.allowLocation(PERMISSION_GRANTED).joinToString()}")
        println("page: isTracking() -> ${page.isTracking()}")

        // Robolectric records started services without running them, so the service is built from
        // the intent that startTracking led to.
        val controller = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService)
        val service = controller.create().startCommand(0, 1).get()
        val title = shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE)
        println("system: LocationService runs in the foreground: $title")

        // Fixes use the wall clock, not T0; they come 40 s apart, each 0.004 degrees further
        // north, and only the first is at rest.
        val start = System.currentTimeMillis()
        for (i in 0L until 4) {
            val lat = 52.3702 + i * 0.004
            feedFix(i * 40, if (i == 0L) 0f else 12.5f, lat = lat, start = start)
            println("GPS: fix $i at $lat, 4.0")
        }
        val queue = app.getSharedPreferences("location_service", 0)
        val end = System.currentTimeMillis() + 30_000
        // Polls up to 30 s for uploads to empty the stored queue; whatever is left is printed, not
        // failed on.
        while (queue.getString("queue", "[]") != "[]" && System.currentTimeMillis() < end) Thread.sleep(100)
        println("app: readings left unsent: ${queue.getString("queue", "[]")}")

        page.stopTracking()
        controller.destroy()
        println("page: stopTracking(); isTracking() -> ${page.isTracking()}")
    }
}
