/*
 * Lets pages in a WebView ask for device resources and pick files. Permission requests go to a
 * dialog where the user grants or denies them. File requests launch the system chooser through an
 * activity-result launcher, and the chosen URIs go back through the callback stored between the
 * launch and the result.
 */
package com.quarara.dis88

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

class CustomWebChromeClient(private val context: ComponentActivity) : WebChromeClient() {

    /**
     * This is registered when the client is built, so the client must be created while the
     * activity can still register for results, such as in onCreate.
     */
    private val getFile = context.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        when (activityResult.resultCode) {
            RESULT_OK -> {
                filePathCallback?.also {
                    it.onReceiveValue(
                        FileChooserParams.parseResult(activityResult.resultCode, activityResult.data)
                    )
                    filePathCallback = null
                }
            }
            // A cancel answers the page with null, and any other result code leaves the callback
            // unanswered.
            RESULT_CANCELED -> filePathCallback?.onReceiveValue(null)
            else -> { }
        }
    }
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onPermissionRequest(request: PermissionRequest?) {
        request ?: return
        AlertDialog.Builder(context)
            .setMessage("${request.origin} wants to use: ${request.resources.joinToString()}")
            .setPositiveButton("Allow") { _, _ -> request.grant(request.resources) }
            .setNegativeButton("Deny") { _, _ -> request.deny() }
            .setOnCancelListener { request.deny() }
            .show()
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        return try {
            val intent = fileChooserParams!!.createIntent()
            // The callback is stored before the launch so the result handler can answer it.
            this.filePathCallback = filePathCallback
            getFile.launch(intent)
            true
        } catch (_: ActivityNotFoundException) {
            this.filePathCallback = null
            Toast.makeText(context, "Cannot open file chooser", Toast.LENGTH_LONG).show()
            // Returning false tells the WebView that no chooser was shown.
            false
        }
    }

}
