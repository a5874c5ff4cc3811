/*
 * Reports only the first finished page load and sends links to another host to an outside app. The
 * loaded flag makes onLoaded fire just once, on the first onPageFinished. Links with the same
 * authority as the current page stay in the WebView.
 */
package com.quarara.dis88

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.content.ContextCompat

class CustomWebViewClient(private val context: Context, private val onLoaded: () -> Unit) : WebViewClient() {

    private var loaded = false

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        if (!loaded) {
            loaded = true
            onLoaded.invoke()
        }
    }

    // Links to another host are opened outside the WebView.
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val currentUri = Uri.parse(view?.url ?: return false) ?: return false
        val requestUri = Uri.parse(request?.url.toString().trimEnd('/')) ?: return false
        return when (currentUri.authority != requestUri.authority) {
            true -> {
                try {
                    ContextCompat.startActivity(context, Intent(Intent.ACTION_VIEW, requestUri), null)
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(context, "Cannot open link", Toast.LENGTH_LONG).show()
                }
                // True is returned even when no app could open the link, so the WebView never
                // loads it itself.
                true
            }
            else -> false
        }
    }

}
