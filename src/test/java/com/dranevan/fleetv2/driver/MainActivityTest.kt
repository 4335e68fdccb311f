package com.dranevan.fleetv2.driver

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val config = """{"url":"https://app.driver-portal.example/api/readings","token":"t0k"}"""
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView

    /** Launches the app and reports the page load as a real WebView would; returns the page's bridge. */
    private fun openPage(url: String = BuildConfig.DRIVER_APP_URL): DriverBridge {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.webView)!!
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        return shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME) as DriverBridge
    }

    private fun startedService(): String? = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun launchShowsDriverPageAndPullDownReloads() {
        openPage()
        assertEquals(BuildConfig.DRIVER_APP_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)

        // A pull ends in the spinner's animation calling the layout's listener; Robolectric draws
        // no frames to end it, so the listener is called as the animation would.
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        shadowOf(webView).webViewClient.onPageFinished(webView, BuildConfig.DRIVER_APP_URL)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun pageStartsAndStopsTrackingWithPermissionHeld() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val bridge = openPage()
        assertTrue(bridge.startTracking(config))
        assertEquals(LocationService::class.java.name, startedService())
        val stored = app.getSharedPreferences("location_service", 0).getString("config", null)!!
        assertEquals("t0k", JSONObject(stored).getString("token"))
        assertTrue(bridge.isTracking())
        assertEquals(BuildConfig.VERSION_NAME, bridge.appVersion())

        bridge.stopTracking()
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(bridge.isTracking())
    }

    @Test
    fun withoutPermissionTheDialogAsksAndOnlyAGrantStartsTracking() {
        val bridge = openPage()
        for (answer in listOf(PERMISSION_DENIED, PERMISSION_GRANTED)) {
            assertTrue(bridge.startTracking(config))
            assertNull(startedService())
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(activity.getString(R.string.location_permission_title), shadowOf(dialog).title)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()

            val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
            assertTrue(ACCESS_COARSE_LOCATION in asked)
            if (answer == PERMISSION_GRANTED) shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
            // The system answers the request as an activity result, which Activity hands on.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PERMISSION_DENIED, answer)))
            if (answer == PERMISSION_DENIED) {
                assertNull(startedService())
                assertEquals(activity.getString(R.string.permission_needed), ShadowToast.getTextOfLatestToast())
            }
        }
        assertEquals(LocationService::class.java.name, startedService())
    }

    @Test
    fun bridgeRefusesOtherPagesAndBadConfigs() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        LocationService.start(app, config)
        shadowOf(app).clearStartedServices()

        val foreign = openPage("https://app.driver-portal.example.evil.test/driver")
        assertFalse(foreign.startTracking(config))
        assertFalse(foreign.isTracking())

        val bridge = openPage()
        assertFalse(bridge.startTracking("{not json"))
        assertFalse(bridge.startTracking("""{"url":"https://app.driver-portal.example:8443/r","token":"t0k"}"""))
        assertFalse(bridge.startTracking("""{"url":"https://app.driver-portal.example/r","token":""}"""))
        assertNull(startedService())
    }

    @Test
    fun fileChooserOpensAndReturnsPicksOrNothing() {
        openPage()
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
        val callback = ValueCallback<Array<Uri>> { answers.add(it) }
        val chrome = shadowOf(webView).webChromeClient

        assertTrue(chrome.onShowFileChooser(webView, callback, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(activity.getString(R.string.file_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals(pageIntent, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))
        val picked = Uri.parse("content://media/external/images/1")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answers.single())

        shadowOf(app).checkActivities(true) // no app can take the chooser
        assertTrue(chrome.onShowFileChooser(webView, callback, params))
        assertNull(answers.last())
        assertEquals(activity.getString(R.string.file_chooser_error), ShadowToast.getTextOfLatestToast())
    }
}
