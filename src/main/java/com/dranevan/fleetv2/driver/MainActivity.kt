/*
 * The app's one screen: the driver web page in a WebView inside a pull-to-refresh layout, with
 * DriverBridge registered for the page's JavaScript. It asks for location permission before the
 * tracking service starts, and serves the page's file inputs through the system chooser.
 */
package com.dranevan.fleetv2.driver

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MainActivity : Activity() {

    /** The page's URL, kept from its loads: DriverBridge reads it off the UI thread. */
    @Volatile
    var currentUrl: String? = null
        private set

    /** The config waiting for the answer to the permission request. */
    private var pendingConfig: String? = null
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!
        val webView = findViewById<WebView>(R.id.webView)!!

        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(DriverBridge(this), BRIDGE_NAME)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                currentUrl = url
            }

            override fun onPageFinished(view: WebView, url: String) {
                currentUrl = url
                swipeRefresh.isRefreshing = false
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // An earlier request that is still open gets nothing.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                try {
                    val chooser = Intent.createChooser(params.createIntent(), getString(R.string.file_chooser_title))
                    startActivityForResult(chooser, FILE_REQUEST)
                } catch (e: ActivityNotFoundException) {
                    fileCallback = null
                    callback.onReceiveValue(null)
                    Toast.makeText(this@MainActivity, R.string.file_chooser_error, Toast.LENGTH_LONG).show()
                }
                return true
            }
        }
        swipeRefresh.setOnRefreshListener { webView.reload() }

        webView.loadUrl(BuildConfig.DRIVER_APP_URL)
    }

    /** Starts tracking with [configJson], asking for location permission first when it is not held. */
    fun startTrackingWithPermission(configJson: String) {
        if (LOCATION_PERMISSIONS.any { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            LocationService.start(this, configJson)
            return
        }
        pendingConfig = configJson
        AlertDialog.Builder(this)
            .setTitle(R.string.location_permission_title)
            .setMessage(R.string.location_permission_message)
            .setPositiveButton(R.string.allow) { _, _ -> requestPermissions(LOCATION_PERMISSIONS, LOCATION_REQUEST) }
            .setNegativeButton(R.string.not_now, null)
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != LOCATION_REQUEST) return
        val config = pendingConfig ?: return
        pendingConfig = null
        // Either fine or coarse location is enough for the service.
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            LocationService.start(this, config)
        } else {
            Toast.makeText(this, R.string.permission_needed, Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != FILE_REQUEST) return super.onActivityResult(requestCode, resultCode, data)
        // A cancelled chooser gives null, which tells the page that nothing was picked.
        val clip = data?.clipData
        val picked = when {
            resultCode != RESULT_OK -> null
            clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
            else -> data?.data?.let { arrayOf(it) }
        }
        fileCallback?.onReceiveValue(picked)
        fileCallback = null
    }

    companion object {
        /** The name under which the page reaches DriverBridge: `window.DraneVan`. */
        const val BRIDGE_NAME = "DraneVan"
        private const val LOCATION_REQUEST = 1
        private const val FILE_REQUEST = 2
        private val LOCATION_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }
}
