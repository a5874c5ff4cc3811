package com.quarara.dis88

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider

import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import javax.net.ssl.HttpsURLConnection

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Set only by `start()`, so every test must call it before touching either field; a second
     * call replaces both with a fresh activity.
     */
    private lateinit var activity: MainActivity
    private lateinit var wvMain: WebView

    /**
     * `setup()` runs the activity through create, start and resume, so whatever `onCreate` begins,
     * such as the page lookup, is already under way on return.
     */
    private fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        wvMain = activity.findViewById(R.id.wvMain)
    }

    /** Lets the page lookup run for up to [millis] ms, then answers the URL wvMain was given. */
    private fun loadedUrl(millis: Long): String? {
        // Each pass sleeps 50 ms so background work can progress, then idles the main looper so
        // results it posted run. The loop ends at the first loaded URL or the deadline and always
        // makes at least one pass; 1000 ms allows about 20 passes.
        val end = System.currentTimeMillis() + millis
        do {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        } while (shadowOf(wvMain).lastLoadedUrl == null && System.currentTimeMillis() < end)
        return shadowOf(wvMain).lastLoadedUrl
    }

    /**
     * The socket accepts connections into its backlog but never reads or replies, so the lookup
     * stays pending for the whole test.
     */
    @Test
    fun splashHoldsFramesUntilFirstPageFinishes() {
        // A server that never answers keeps the page lookup waiting.
        ServerSocket(443, 1, InetAddress.getByName("127.0.0.1")).use {
            start()
            val content = activity.findViewById<View>(android.R.id.content)
            assertEquals(View.GONE, wvMain.visibility)
            // dispatchOnPreDraw answers whether the frame is cancelled.
            assertTrue(content.viewTreeObserver.dispatchOnPreDraw())
            // Calling `onPageFinished` by hand stands for the first page finishing; from then on
            // frames are no longer cancelled.
            wvMain.webViewClient.onPageFinished(wvMain, "https://a.example/")
            assertFalse(content.viewTreeObserver.dispatchOnPreDraw())
        }
    }

    /**
     * The server answers first with a 302 and then with an empty 200. The redirect target already
     * has `?x=1`, so the package is expected to be appended as `&app=com.quarara.dis88` rather
     * than `?app=`.
     */
    @Test
    fun pageLoadFollowsRedirectAndAppendsApp() {
        // The hosts file named in surefire's argLine maps redirect.example and localhost here.
        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("redirect.example")
            .addSubjectAlternativeName("localhost")
            .build()
        // `HttpsURLConnection` must trust the held certificate, or the TLS handshake with the mock
        // server would fail.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        MockWebServer().use { server ->
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "https://localhost/page?x=1"))
            server.enqueue(MockResponse())
            // Port 443 lets https URLs without a port reach this server.
            server.start(InetAddress.getByName("127.0.0.1"), 443)
            start()
            assertEquals("https://localhost/page?x=1&app=com.quarara.dis88", loadedUrl(10000))
            assertEquals(View.VISIBLE, wvMain.visibility)
        }
    }

    /**
     * No server is started here, and the test expects the lookup to fail within the 1000 ms poll.
     * The WebView stays hidden, the toast appears and the splash still stops cancelling frames.
     */
    @Test
    fun pageLoadFailureShowsMessageAndLiftsSplash() {
        start()
        assertNull(loadedUrl(1000))
        assertEquals(View.GONE, wvMain.visibility)
        assertEquals("Cannot load the page", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.findViewById<View>(android.R.id.content).viewTreeObserver.dispatchOnPreDraw())
    }

    /**
     * Every call on the proxy, whatever the method, returns `answer(args)`. The code under test
     * may therefore only call methods whose return type fits that answer, and `type` must be an
     * interface.
     */
    private fun <T> proxy(type: Class<T>, answer: (Array<Any?>?) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, args -> answer(args) })

    @Test
    fun linksToAnotherAuthorityOpenOutside() {
        start()
        val client = wvMain.webViewClient
        // True means the WebView should not load the URL itself; the tests below expect it to open
        // outside instead.
        fun opensOutside(url: String) =
            client.shouldOverrideUrlLoading(wvMain, proxy(WebResourceRequest::class.java) { Uri.parse(url) })
        // Before any page is loaded there is no current URL, and the link is expected to stay
        // inside.
        assertFalse(opensOutside("https://b.example/y"))
        wvMain.loadUrl("https://a.example/x")
        // Cleared so that the following null check sees only activities started by the next call.
        shadowOf(activity).clearNextStartedActivities()
        assertFalse(opensOutside("https://a.example/y"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Both a different host and the same host on another port count as another authority, each
        // opened by ACTION_VIEW with the exact URL.
        for (url in listOf("https://b.example/y", "https://a.example:8080/y")) {
            assertTrue(opensOutside(url))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        // With `checkActivities(true)`, starting an intent that no activity resolves throws
        // `ActivityNotFoundException`. The link is still claimed, and only a toast reports the
        // failure.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(opensOutside("https://b.example/y"))
        assertEquals("Cannot open link", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileChooserHandsChosenFilesToPage() {
        start()
        // The WebView provider, which parses the chooser's result, belongs to the host: here it
        // answers with the URIs of the result's clip data.
        val statics = proxy(WebViewFactoryProvider.Statics::class.java) { args ->
            val clip = (args!![1] as Intent).clipData!!
            Array(clip.itemCount) { clip.getItemAt(it).uri }
        }
        // The private static `sProviderInstance` is replaced so that WebViewFactory returns this
        // proxy, whose every method, including `getStatics`, answers with `statics`.
        WebViewFactory::class.java.getDeclaredField("sProviderInstance")
            .apply { isAccessible = true }.set(null, proxy(WebViewFactoryProvider::class.java) { statics })
        val chooser = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            // A fixed chooser intent lets the test match the started activity and deliver results
            // for it.
            override fun createIntent() = chooser
        }
        val answers = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers.add(it) }
        val chrome = shadowOf(wvMain).webChromeClient
        val files = arrayOf(Uri.parse("content://files/1"), Uri.parse("content://files/2"))
        val result = Intent().apply {
            clipData = ClipData.newRawUri(null, files[0]).apply { addItem(ClipData.Item(files[1])) }
        }

        // True means the activity has taken the callback and started the chooser.
        assertTrue(chrome.onShowFileChooser(wvMain, callback, params))
        assertEquals(chooser, shadowOf(activity).nextStartedActivityForResult.intent)
        shadowOf(activity).receiveResult(chooser, RESULT_OK, result)
        // The same result arrives twice, but the callback must be answered only once.
        shadowOf(activity).receiveResult(chooser, RESULT_OK, result)
        assertEquals(1, answers.size)
        assertArrayEquals(files, answers[0])

        assertTrue(chrome.onShowFileChooser(wvMain, callback, params))
        // A cancelled chooser must answer the callback with null.
        shadowOf(activity).receiveResult(chooser, RESULT_CANCELED, null)
        assertEquals(listOf(null), answers.drop(1))

        // With no activity to handle the chooser, the call returns false and only toasts.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(chrome.onShowFileChooser(wvMain, callback, params))
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun permissionRequestIsAnsweredByDialog() {
        start()
        // The expected dialog message lists the resources joined by ", ".
        val resources = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        val answers = mutableListOf<Any>()
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://a.example")
            override fun getResources() = resources
            override fun grant(granted: Array<String>) { answers.add(granted.toList()) }
            override fun deny() { answers.add("denied") }
        }
        fun ask(): AlertDialog {
            shadowOf(wvMain).webChromeClient.onPermissionRequest(request)
            return ShadowAlertDialog.getLatestAlertDialog()
        }

        val dialog = ask()
        assertEquals(
            "https://a.example wants to use: ${resources.joinToString()}",
            shadowOf(dialog).message
        )
        // Positive grants every requested resource and negative denies. Cancelling also denies,
        // but its listener runs through a posted message, so the looper is idled before the check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ask().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ask().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(resources.toList(), "denied", "denied"), answers)
    }

    @Test
    fun backWalksHistoryThenNeedsTwoPressesAtTaskRoot() {
        start()
        val back = activity.onBackPressedDispatcher
        // Two entries give a back step; the first press goes back in the WebView instead of
        // leaving.
        shadowOf(wvMain).pushEntryToHistory("https://a.example/x")
        shadowOf(wvMain).pushEntryToHistory("https://a.example/y")
        back.onBackPressed()
        assertEquals(1, shadowOf(wvMain).goBackInvocations)
        assertFalse(activity.isFinishing)

        // At task root with no history left, a single press only warns.
        back.onBackPressed()
        assertEquals("Press again to exit.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // After 2000 ms the earlier press no longer counts, so the next press warns again and only
        // the one right after it finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        back.onBackPressed()
        assertFalse(activity.isFinishing)
        back.onBackPressed()
        assertTrue(activity.isFinishing)

        // In a fresh activity that is not task root, one press finishes without a warning.
        start()
        shadowOf(activity).setIsTaskRoot(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationPermissionIsRequested() {
        start()
        // Only POST_NOTIFICATIONS is expected in the latest permission request.
        assertArrayEquals(
            arrayOf(POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
    }
}
