/*
 * Hosts a web app in a full-screen Compose screen and supplies the native side of its file uploads
 * and downloads. An upload starts in handleFileChooser, which may first ask for camera permission,
 * then launchFileChooser builds a system chooser whose result fileChooserLauncher hands back to
 * the page's ValueCallback. Ordinary URLs go to DownloadManager through enqueueDownload. Blob URLs
 * are read by injected JavaScript that returns base64 data through BlobDownloadBridge, which
 * either saves it under Downloads/ctnative or writes it to cache and opens a viewer.
 * filePathCallback, cameraImageUri and pendingFileChooserParams carry one chooser request across
 * these asynchronous steps.
 */
package com.zendatra.ctnative

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.core.content.FileProvider

import com.zendatra.ctnative.ui.theme.CtnativeTheme

import java.io.File
import java.io.IOException

class MainActivity : ComponentActivity() {
    /**
     * Held until fileChooserLauncher answers it and then cleared; handleFileChooser answers a
     * leftover one with null before replacing it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI of the temp JPEG that the camera writes to; the result handler reads it only
     * when the result has neither clip data nor data, then clears it.
     */
    private var cameraImageUri: Uri? = null
    /**
     * Chooser params parked while the permission dialog is showing; cameraPermissionLauncher
     * consumes and clears them.
     */
    private var pendingFileChooserParams: WebChromeClient.FileChooserParams? = null

    /**
     * Registered as a field initializer, so registration happens before the activity is STARTED,
     * as the Activity Result API requires.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = filePathCallback ?: return@registerForActivityResult
            // Multi-select results arrive as clipData and a single pick as data. When neither is
            // present but a capture URI was prepared, that URI is returned, because
            // ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT writes to it and usually returns no data. A
            // cancel gives null.
            val uris =
                if (result.resultCode == Activity.RESULT_OK) {
                    val clipData = result.data?.clipData
                    val singleUri = result.data?.data
                    when {
                        clipData != null ->
                            Array(clipData.itemCount) { index -> clipData.getItemAt(index).uri }

                        singleUri != null -> arrayOf(singleUri)
                        cameraImageUri != null -> arrayOf(cameraImageUri!!)
                        else -> null
                    }
                } else {
                    null
                }
            // Null tells the WebView the choice was cancelled. Both fields are reset afterwards so
            // a later result can't reuse them.
            callback.onReceiveValue(uris)
            filePathCallback = null
            cameraImageUri = null
        }

    /**
     * The chooser opens whether or not permission was granted; granted only decides if the camera
     * entry is offered.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val params = pendingFileChooserParams
            if (params != null) {
                pendingFileChooserParams = null
                launchFileChooser(params, granted)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            CtnativeTheme {
                WebScreen(
                    url = "https://webapp.example/",
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }

    /**
     * Entry point for a page's file input. Without camera permission the request is parked, and
     * the chooser opens from cameraPermissionLauncher's callback instead, so the flow completes
     * asynchronously on both paths.
     */
    @Suppress("DEPRECATION")
    fun handleFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams
    ) {
        // Cancels an earlier unanswered request so that page isn't left waiting on a callback
        // nobody will call.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback

        val hasCameraPermission =
            checkSelfPermission(Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED

        if (!hasCameraPermission) {
            pendingFileChooserParams = params
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }

        launchFileChooser(params, true)
    }

    @Suppress("DEPRECATION")
    private fun launchFileChooser(params: WebChromeClient.FileChooserParams, includeCamera: Boolean) {
        // CATEGORY_OPENABLE limits picks to URIs that can be opened as streams.
        val chooserIntent = params.createIntent().apply {
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        val captureIntents =
            if (includeCamera) {
                // createTempFile gives each capture a unique name in cacheDir. The authority must
                // match a FileProvider declared for this package, or getUriForFile throws
                // IllegalArgumentException.
                val imageFile = File.createTempFile("capture_", ".jpg", cacheDir)
                cameraImageUri = FileProvider.getUriForFile(
                    this,
                    "${packageName}.fileprovider",
                    imageFile
                )
                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                    // These grants let the camera app write the JPEG into this app's cache through
                    // the content URI.
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                arrayOf(cameraIntent)
            } else {
                emptyArray()
            }

        // One dialog lists the picker apps plus the camera as an extra initial entry.
        val finalIntent = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, chooserIntent)
            if (captureIntents.isNotEmpty()) {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents)
            }
        }

        fileChooserLauncher.launch(finalIntent)
    }

    /**
     * Hands an ordinary download to the system DownloadManager, which fetches it apart from the
     * WebView. The User-Agent and the WebView's cookies are copied so the server sees the same
     * session.
     */
    fun enqueueDownload(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String
    ) {
        val fileName =
            URLUtil.guessFileName(url, contentDisposition, mimeType)
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setMimeType(mimeType)
            addRequestHeader("User-Agent", userAgent)
            // Pass the WebView's cookies along with the download request.
            val cookies = CookieManager.getInstance().getCookie(url)
            if (!cookies.isNullOrEmpty()) {
                addRequestHeader("Cookie", cookies)
            }
            setTitle(fileName)
            setDescription("Downloading file...")
            setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            // The file lands at Downloads/ctnative/<guessed name>, the same path the toast below
            // reports.
            setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                "ctnative/$fileName"
            )
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
        }

        val downloadManager =
            getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)
        // Shown right after enqueue, so it reports the queued path, not a finished download.
        Toast.makeText(
            this,
            "Downloading to Downloads/ctnative/$fileName",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * A blob: URL exists only inside the page's JavaScript context, so DownloadManager can't fetch
     * it; the page is asked to read the blob and pass the bytes back. The name is chosen here,
     * before the blob's own type is known.
     */
    fun handleBlobDownload(
        webView: WebView,
        url: String,
        contentDisposition: String,
        mimeType: String
    ) {
        val fileName = guessFilename(contentDisposition, mimeType)
        val script = buildBlobFetchScript(url, fileName)
        webView.evaluateJavascript(script, null)
    }

    private fun guessFilename(contentDisposition: String, mimeType: String): String {
        // "blob" stands in for the URL. Getting back the name guessed without any disposition
        // (such as downloadfile.pdf) means the header supplied no name, so the code falls back to a
        // timestamp name such as download_<millis>.pdf.
        val guessed = URLUtil.guessFileName("blob", contentDisposition, mimeType)
        if (!guessed.isNullOrBlank() && guessed != URLUtil.guessFileName("blob", null, mimeType)) {
            return guessed
        }
        // Only these types get an extension here; for text/plain the result is download_<millis>,
        // and buildSafeFilename may add one later from the blob's type.
        val extension = when (mimeType.lowercase()) {
            "application/pdf" -> ".pdf"
            "image/jpeg", "image/jpg" -> ".jpg"
            "image/png" -> ".png"
            else -> ""
        }
        return "download_${System.currentTimeMillis()}$extension"
    }

    private fun buildBlobFetchScript(url: String, filename: String): String {
        // Backslashes are doubled before quotes are escaped, so they fit a single-quoted JS
        // literal. For a'b this gives a\'b; escaping quotes first would give a\\'b, whose doubled
        // backslash no longer escapes the quote.
        val safeUrl = url.replace("\\", "\\\\").replace("'", "\\'")
        val safeFilename = filename.replace("\\", "\\\\").replace("'", "\\'")
        // readAsDataURL yields data:<type>;base64,<payload>, and split(',')[1] keeps only the
        // payload. A failed fetch sends an empty payload, which saveBlobToDownloads reports as a
        // failure. Both calls use the name and parameters of BlobDownloadBridge.onBlobDownload.
        return """
            (function() {
              fetch('$safeUrl').then(function(response) {
                return response.blob();
              }).then(function(blob) {
                var reader = new FileReader();
                reader.onloadend = function() {
                  var dataUrl = reader.result || '';
                  var base64 = dataUrl.toString().split(',')[1] || '';
                  AndroidBridge.onBlobDownload(base64, blob.type || '', '$safeFilename');
                };
                reader.readAsDataURL(blob);
              }).catch(function() {
                AndroidBridge.onBlobDownload('', '', '$safeFilename');
              });
            })();
        """.trimIndent()
    }

    /**
     * Reached through the JavaScript bridge, whose methods run on a WebView background thread, so
     * every Toast is posted with runOnUiThread. Decoding and writing run on a new Thread.
     */
    private fun saveBlobToDownloads(
        base64: String,
        mimeType: String,
        filename: String
    ) {
        if (base64.isBlank()) {
            runOnUiThread {
                Toast.makeText(this, "Download failed", Toast.LENGTH_LONG).show()
            }
            return
        }
        Thread {
            try {
                // Malformed base64 throws IllegalArgumentException here, which ends in the catch
                // below as Save failed.
                val data = Base64.decode(base64, Base64.DEFAULT)
                val safeName = buildSafeFilename(filename, mimeType)
                val uri = saveBytesToDownloads(data, mimeType, safeName)
                runOnUiThread {
                    if (uri != null) {
                        Toast.makeText(
                            this,
                            "已保存到 Downloads/ctnative/$safeName",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(this, "Save failed", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (exc: Exception) {
                runOnUiThread {
                    Toast.makeText(this, "Save failed", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Writes the bytes to cacheDir/exports and opens them through a FileProvider URI with a read
     * grant. An export with the same name overwrites the previous file.
     */
    private fun openBlobPdf(base64: String, mimeType: String, filename: String) {
        if (base64.isBlank()) {
            runOnUiThread {
                Toast.makeText(this, "Open failed", Toast.LENGTH_LONG).show()
            }
            return
        }
        Thread {
            try {
                val data = Base64.decode(base64, Base64.DEFAULT)
                val safeName = buildSafeFilename(filename, mimeType)
                val exportsDir = File(cacheDir, "exports")
                exportsDir.mkdirs()
                val file = File(exportsDir, safeName)
                file.writeBytes(data)
                val uri = FileProvider.getUriForFile(
                    this,
                    "${packageName}.fileprovider",
                    file
                )
                val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                    // A blank type falls back to application/pdf, since this path is used for
                    // PDFs.
                    setDataAndType(uri, if (mimeType.isBlank()) "application/pdf" else mimeType)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // NEW_TASK lets the intent start outside the activity's task; the read grant
                    // travels with the content URI to the viewer.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                runOnUiThread {
                    try {
                        startActivity(Intent.createChooser(viewIntent, "打开 PDF"))
                    } catch (exc: ActivityNotFoundException) {
                        Toast.makeText(this, "No PDF viewer found", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (exc: Exception) {
                runOnUiThread {
                    Toast.makeText(this, "Open failed", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Keeps only the last path segment so a name can't point outside the target folder. An
     * extension is appended only if that segment has no dot. With application/pdf, dir/report
     * gives report.pdf, .. gives download_<millis>.pdf, and a.txt stays a.txt.
     */
    private fun buildSafeFilename(filename: String, mimeType: String): String {
        val extension = MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(mimeType)
            ?.let { ".$it" }
            ?: if (mimeType == "application/pdf") ".pdf" else ""
        val lastSegment = filename.substringAfterLast('/').substringAfterLast('\\')
        val baseName = if (lastSegment.isBlank() || lastSegment == "." || lastSegment == "..") {
            "download_${System.currentTimeMillis()}$extension"
        } else {
            lastSegment
        }
        if (baseName.contains('.')) {
            return baseName
        }
        return baseName + extension
    }

    /**
     * Saves into Downloads/ctnative and returns the new item's URI, or null if MediaStore refuses
     * the insert.
     */
    @Throws(IOException::class)
    private fun saveBytesToDownloads(
        data: ByteArray,
        mimeType: String,
        filename: String
    ): Uri? {
        // From Android 10 the file goes through MediaStore. IS_PENDING=1 hides the row from other
        // apps until the bytes are written, and setting it to 0 publishes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(
                    MediaStore.MediaColumns.MIME_TYPE,
                    if (mimeType.isBlank()) "application/octet-stream" else mimeType
                )
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    "${Environment.DIRECTORY_DOWNLOADS}/ctnative"
                )
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val resolver = contentResolver
            val uri = resolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                values
            ) ?: return null
            try {
                resolver.openOutputStream(uri)?.use { output ->
                    output.write(data)
                }
            } catch (exc: Exception) {
                // Removes the half-written row before rethrowing so no empty entry is left in
                // Downloads.
                resolver.delete(uri, null, null)
                throw exc
            }
            // Cleared so the update changes only IS_PENDING and not the name, type or path.
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            try {
                resolver.update(uri, values, null, null)
            } catch (exc: Exception) {
                resolver.delete(uri, null, null)
                throw exc
            }
            return uri
        }

        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val targetDir = File(downloadsDir, "ctnative")
        targetDir.mkdirs()
        val file = File(targetDir, filename)
        file.writeBytes(data)
        return Uri.fromFile(file)
    }

    inner class BlobDownloadBridge {
        @JavascriptInterface
        fun onBlobDownload(base64: String, mimeType: String, filename: String) {
            saveBlobToDownloads(base64, mimeType, filename)
        }

        @JavascriptInterface
        fun openPdf(base64: String, mimeType: String, filename: String) {
            openBlobPdf(base64, mimeType, filename)
        }

        @JavascriptInterface
        fun savePdf(base64: String, mimeType: String, filename: String) {
            saveBlobToDownloads(base64, mimeType, filename)
        }
    }
}
