/*
 * Hosts a WebView inside Compose that loads the given URL with JavaScript on and hands the page's
 * file inputs, downloads and bridge calls to the hosting activity. The factory casts its context
 * to MainActivity, so this composable throws when placed in any other activity. Blob URLs go to
 * handleBlobDownload together with the WebView itself; all other URLs go to enqueueDownload.
 */
package com.zendatra.ctnative

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebScreen(url: String, modifier: Modifier = Modifier) {
    AndroidView(
        factory = { context ->
            val activity = context as MainActivity
            WebView(context).apply {
                settings.javaScriptEnabled = true
                webChromeClient = object : WebChromeClient() {
                    override fun onShowFileChooser(
                        webView: WebView,
                        filePathCallback: ValueCallback<Array<Uri>>,
                        fileChooserParams: FileChooserParams
                    ): Boolean {
                        activity.handleFileChooser(filePathCallback, fileChooserParams)
                        // Returning true tells the WebView that the app owns this request and will
                        // invoke filePathCallback itself.
                        return true
                    }
                }
                setDownloadListener { downloadUrl, userAgent, contentDisposition, mimeType, _ ->
                    if (downloadUrl.startsWith("blob:")) {
                        activity.handleBlobDownload(this, downloadUrl, contentDisposition, mimeType)
                    } else {
                        activity.enqueueDownload(downloadUrl, userAgent, contentDisposition, mimeType)
                    }
                }
                // The blob script and the page call the bridge under this name.
                addJavascriptInterface(activity.BlobDownloadBridge(), "AndroidBridge")
                // The URL is loaded only after the interface is added, so the first page already
                // sees the bridge.
                loadUrl(url)
            }
        },
        modifier = modifier
    )
}
