/*
 * Checks MainActivity and DriverBridge as the page and the system would use them, through
 * Robolectric's shadows of the WebView, activity and application. The top-level helpers are shared
 * with DriveExample: launch starts the activity and reports the page load, bridge takes the
 * registered JavaScript interface back out of the WebView, and allowLocation answers the
 * permission dialog. startedService() consumes the next recorded service start, so each call sees
 * a later one.
 */
package com.dranevan.fleetv2.driver

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Launches the app as the launcher does and reports the page's load as a real WebView would. */
fun launch(url: String = BuildConfig.DRIVER_APP_URL): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get().also {
        // Robolectric's WebView loads nothing and calls no client methods, so without this
        // currentUrl stays null; bridgeRefusesOtherPagesAndBadConfigs shows the bridge judging the
        // page by this URL.
        shadowOf(it.webView).webViewClient.onPageStarted(it.webView, url, null)
    }

val MainActivity.webView: WebView get() = findViewById(R.id.webView)!!

val MainActivity.bridge get() = shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME) as DriverBridge

/** Presses the dialog's allow button and answers the permission request as the system does. */
fun MainActivity.allowLocation(answer: Int): Array<String> {
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    // Idling runs the click's handler, which calls requestPermissions.
    shadowOf(Looper.getMainLooper()).idle()
    // Robolectric records the request as an activity started for result; its answer goes back
    // through receiveResult with the names and results extras, which Activity hands to
    // onRequestPermissionsResult.
    val asked = shadowOf(this).lastRequestedPermission.requestedPermissions
    // Granting first keeps checkSelfPermission in line with the answer; every asked permission
    // gets the same answer, so a denial leaves no grant in grantResults and MainActivity shows its
    // toast.
    if (answer == PERMISSION_GRANTED) shadowOf(application).grantPermissions(*asked)
    shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK,
        Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size) { answer }))
    return asked
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val config = """{"url":"https://app.driver-portal.example/api/readings","token":"t0k"}"""
    private val service = LocationService::class.java.name

    private fun startedService(): String? = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun launchShowsDriverPageAndPullDownReloads() {
        val activity = launch()
        val webView = shadowOf(activity.webView)
        assertEquals(BuildConfig.DRIVER_APP_URL, webView.lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled)

        // Robolectric draws no frames to end the pull's animation, which calls the listener.
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // Set by hand so that onPageFinished clearing it can be seen; the reflection on mListener
        // fails with NoSuchFieldException if the library renames that private field.
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, webView.reloadInvocations)
        webView.webViewClient.onPageFinished(activity.webView, BuildConfig.DRIVER_APP_URL)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun pageStartsAndStopsTrackingWithPermissionHeld() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val bridge = launch().bridge
        assertTrue(bridge.startTracking(config))
        assertEquals(service, startedService())
        val stored = app.getSharedPreferences("location_service", 0).getString("config", null)!!
        assertEquals("t0k", JSONObject(stored).getString("token"))
        assertTrue(bridge.isTracking())
        assertEquals(BuildConfig.VERSION_NAME, bridge.appVersion())

        bridge.stopTracking()
        assertEquals(service, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(bridge.isTracking())
    }

    @Test
    fun withoutPermissionTheDialogAsksAndOnlyAGrantStartsTracking() {
        val activity = launch()
        // Denied first: pendingConfig is spent and the permission is still missing, so the second
        // call asks again and only the grant starts the service.
        for (answer in listOf(PERMISSION_DENIED, PERMISSION_GRANTED)) {
            assertTrue(activity.bridge.startTracking(config))
            assertNull(startedService())
            val title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title
            assertEquals(activity.getString(R.string.location_permission_title), title)
            activity.allowLocation(answer)
            if (answer == PERMISSION_DENIED) {
                assertNull(startedService())
                assertEquals(activity.getString(R.string.permission_needed), ShadowToast.getTextOfLatestToast())
            }
        }
        assertEquals(service, startedService())
    }

    @Test
    fun bridgeRefusesOtherPagesAndBadConfigs() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Tracking is switched on beforehand, so the foreign page getting false from isTracking
        // shows a refusal rather than an idle service; clearing the record leaves startedService()
        // to see only starts made through the bridge.
        LocationService.start(app, config)
        shadowOf(app).clearStartedServices()

        // The host begins with the driver page's host and goes on, so a check on the prefix alone
        // would let it through.
        val foreign = launch("https://app.driver-portal.example.evil.test/driver").bridge
        assertFalse(foreign.startTracking(config))
        assertFalse(foreign.isTracking())

        val bridge = launch().bridge
        assertFalse(bridge.startTracking("{not json"))
        // An upload URL on another port and an empty token are both refused, as is text that is
        // not JSON.
        assertFalse(bridge.startTracking("""{"url":"https://app.driver-portal.example:8443/r","token":"t0k"}"""))
        assertFalse(bridge.startTracking("""{"url":"https://app.driver-portal.example/r","token":""}"""))
        assertNull(startedService())
    }

    @Test
    fun fileChooserOpensAndReturnsPicksOrNothing() {
        val activity = launch()
        val pageIntent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = pageIntent
        }
        val answers = mutableListOf<Array<Uri>?>()
        val chrome = shadowOf(activity.webView).webChromeClient
        // open asserts that onShowFileChooser returns true, taking over the request.
        val open = { assertTrue(chrome.onShowFileChooser(activity.webView, { answers.add(it) }, params)) }

        open()
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(activity.getString(R.string.file_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals(pageIntent, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))
        val picked = Uri.parse("content://media/external/images/1")
        // With no clipData, the result's single data Uri becomes a one-item array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answers.single())

        // With this set, an intent that no activity resolves makes startActivity throw
        // ActivityNotFoundException, which sends MainActivity down its null answer and error
        // toast.
        shadowOf(app).checkActivities(true) // no app can take the chooser
        open()
        assertNull(answers.last())
        assertEquals(activity.getString(R.string.file_chooser_error), ShadowToast.getTextOfLatestToast())
    }
}
