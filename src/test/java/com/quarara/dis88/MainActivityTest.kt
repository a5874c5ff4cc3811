package com.quarara.dis88

import android.os.Looper
import android.view.View
import android.webkit.WebView

import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var activity: MainActivity
    private lateinit var wvMain: WebView

    private fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        wvMain = activity.findViewById(R.id.wvMain)
    }

    /** Lets the page lookup run for up to [millis] ms, then answers the URL wvMain was given. */
    private fun loadedUrl(millis: Long): String? {
        val end = System.currentTimeMillis() + millis
        do {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        } while (shadowOf(wvMain).lastLoadedUrl == null && System.currentTimeMillis() < end)
        return shadowOf(wvMain).lastLoadedUrl
    }

    @Test
    fun splashHoldsFramesUntilFirstPageFinishes() {
        start()
        val content = activity.findViewById<View>(android.R.id.content)
        assertEquals(View.GONE, wvMain.visibility)
        // dispatchOnPreDraw answers whether the frame is cancelled.
        assertTrue(content.viewTreeObserver.dispatchOnPreDraw())
        wvMain.webViewClient.onPageFinished(wvMain, "https://a.example/")
        assertFalse(content.viewTreeObserver.dispatchOnPreDraw())
    }

    @Test
    fun pageLoadFollowsRedirectAndAppendsApp() {
        // The hosts file named in surefire's argLine maps redirect.example and localhost here.
        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("redirect.example")
            .addSubjectAlternativeName("localhost")
            .build()
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        MockWebServer().use { server ->
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "https://localhost/page?x=1"))
            server.enqueue(MockResponse())
            server.start(InetAddress.getByName("127.0.0.1"), 443)
            start()
            assertEquals("https://localhost/page?x=1&app=com.quarara.dis88", loadedUrl(10000))
            assertEquals(View.VISIBLE, wvMain.visibility)
        }
    }

    @Test
    fun pageLoadFailureLoadsNothingAndKeepsRunning() {
        start()
        assertNull(loadedUrl(1000))
        assertEquals(View.GONE, wvMain.visibility)
        assertFalse(activity.isFinishing)
    }
}
