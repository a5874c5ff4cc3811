/*
 * Shows a WebView behind the splash screen and loads the page that the start address redirects to.
 * onCreate sets up the splash hold, the notification permission, the WebView clients and the
 * optional analytics SDKs. It then starts a background thread that follows the redirect and loads
 * the result with the package name appended. The shared urlLoaded flag is set on the UI thread by
 * the WebView client or by the failure path, and the pre-draw listener releases the splash once it
 * is true. Back presses first walk the WebView history.
 */
package com.quarara.dis88

import android.Manifest.permission
import android.annotation.SuppressLint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.quarara.dis88.Constant.APPSFLYER_DEBUG
import com.quarara.dis88.Constant.APPSFLYER_DEV_KEY
import com.quarara.dis88.Constant.APP_NAME
import com.quarara.dis88.Constant.BASE_URL
import com.quarara.dis88.Constant.ENABLE_APPS_FLYER
import com.quarara.dis88.Constant.ENABLE_FB_SDK
import com.quarara.dis88.Constant.ENABLE_FIREBASE_ANALYTICS
import com.quarara.dis88.Constant.PACKAGE_NAME

import java.net.HttpURLConnection
import java.net.URL

class MainActivity : AppCompatActivity() {

    /**
     * This is filled only when AppsFlyer is enabled, and nothing else in this class reads it.
     */
    private var appsFlyerUID         : String?    = null
    /**
     * Set by CustomWebViewClient on the first finished page, or when the page lookup fails, and
     * read by the splash pre-draw listener.
     */
    private var urlLoaded            : Boolean    = false
    /**
     * Stays true for two seconds after a first back press at the task root, and a second press in
     * that window exits.
     */
    private var doubleBackToExitPressedOnce       = false
    private lateinit var wvMain: WebView

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setupSplashScreen()

        requestNotificationPermission()

        setupWebView()

        if (ENABLE_FIREBASE_ANALYTICS) { setupFirebaseAnalytics() }
        if (ENABLE_APPS_FLYER) { setupAppsFlyer() }
        if (ENABLE_FB_SDK) { setupFacebookSdk() }

        handleOnBackPressed()
        // Called last so that wvMain is set up before the background thread posts its load.
        loadWebView()
    }

    private fun setupSplashScreen() {
        val content: View = findViewById(android.R.id.content)

        content.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                // Returning false holds back every frame, so the splash stays until urlLoaded is
                // set on the first onPageFinished or a failed lookup.
                override fun onPreDraw(): Boolean {
                    // Check if the initial data is ready.
                    return if (urlLoaded) {
                        // The content is ready; start drawing.
                        content.viewTreeObserver.removeOnPreDrawListener(this)
                        true
                    } else {
                        // The content is not ready; suspend.
                        false
                    }
                }
            }
        )
    }

    private fun requestNotificationPermission() {
        // The launcher is registered during onCreate, before the activity starts, and its result
        // is ignored.
        val pushNotificationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { }
        // The permission is asked only from Android 13 on, where it exists, and only when the
        // system reports no need for a rationale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !shouldShowRequestPermissionRationale(permission.POST_NOTIFICATIONS)) {
            pushNotificationPermissionLauncher.launch(permission.POST_NOTIFICATIONS)
        }
    }

    private fun setupFacebookSdk() {
        FacebookSdk.sdkInitialize(applicationContext)
        AppEventsLogger.activateApp(application)
    }

    private fun getRedirectedUrl(): String {
        val connection = URL(BASE_URL).openConnection() as HttpURLConnection
        val redirectedUrl = run {
            // Reading the response code sends the request and follows same-protocol redirects, so
            // connection.url then holds the final address; a 302 to another page returns that
            // page's URL.
            connection.responseCode
            connection.url.toString()
        }
        connection.disconnect()
        return redirectedUrl
    }

    private fun loadWebView() {
        // This runs off the UI thread because the redirect lookup does network I/O, which Android
        // does not allow on the main thread.
        Thread {
            try {
                val finalUrl = Uri.parse(getRedirectedUrl())
                    .buildUpon()
                    .appendQueryParameter("app", PACKAGE_NAME)
                    .build()
                    .toString()

                runOnUiThread {
                    wvMain.visibility = View.VISIBLE
                    wvMain.loadUrl(finalUrl)
                }
            } catch (_: Throwable) {
                runOnUiThread {
                    // The flag is set on failure too, so the splash does not hold the screen
                    // forever.
                    urlLoaded = true
                    Toast.makeText(this@MainActivity, "Cannot load the page", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        wvMain = findViewById(R.id.wvMain)
        // Setting webView listener...
        wvMain.webViewClient = CustomWebViewClient(this@MainActivity) { urlLoaded = true }
        wvMain.webChromeClient = CustomWebChromeClient(this@MainActivity)
        wvMain.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY)
        wvMain.isScrollbarFadingEnabled = false
        // WebView settings...
        wvMain.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
            allowFileAccess = true
            defaultTextEncodingName = "utf-8"
            setSupportZoom(true)
        }
    }

    private fun setupFirebaseAnalytics() {
        // When enabled, one Initialization event is logged each time the activity is created.
        Firebase.analytics.logEvent("Initialization") {
            param("App name", APP_NAME)
        }
    }

    private fun setupAppsFlyer() {
        AppsFlyerLib.getInstance().apply {
            setDebugLog(APPSFLYER_DEBUG)
            init(APPSFLYER_DEV_KEY, null, this@MainActivity)
            waitForCustomerUserId(true)
            setCustomerUserId("")
            start(this@MainActivity)
            appsFlyerUID = getAppsFlyerUID(this@MainActivity)
        }
    }

    private fun shouldAllowBack(): Boolean {
        // A second press inside the window returns true, which lets the caller finish.
        if (doubleBackToExitPressedOnce) return true

        doubleBackToExitPressedOnce = true

        // If you would like to show a short message in your app to inform the user...
        Toast.makeText(this, "Press again to exit.", Toast.LENGTH_SHORT).show()

        // Delay 2000 milliseconds
        Handler(Looper.getMainLooper()).postDelayed({ doubleBackToExitPressedOnce = false }, 2000)

        return false
    }

    private fun handleOnBackPressed() {
        onBackPressedDispatcher.addCallback(
            this@MainActivity,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // WebView history comes first, so back moves through the site's pages before
                    // any exit logic runs.
                    if (wvMain.canGoBack()) {
                        wvMain.goBack()
                        return
                    }
                    // At the task root, a second back press within two seconds is needed to exit.
                    if (!isTaskRoot() || isTaskRoot() && shouldAllowBack()) { finish() }
                }
            }
        )
    }

}
