/*
 * Robolectric tests that launch MainActivity, find its WebView and drive it as a page would:
 * through the chrome client's file chooser, the download listener and the bridge object. The lazy
 * fields chain launch, activity, webView and bridge, so each test builds one fresh activity the
 * first time any of them is read. File-chooser answers collect in pageReceived in call order.
 * Bridge results are polled with await, and saved bytes are read back from MediaStore or the cache
 * dir.
 */
package com.zendatra.ctnative

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Depth-first search of the view tree that returns the first WebView found, or null if there is
 * none; it starts from the decor view because the WebView sits nested inside the layout Compose
 * builds.
 */
fun View.findWebView(): WebView? =
    this as? WebView ?: (this as? ViewGroup)?.let { group ->
        (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findWebView() }
    }

/** What a page's <input type=file> hands to the WebChromeClient. */
object FileInputParams : WebChromeClient.FileChooserParams() {
    /**
     * Multiple mode and an any-type filter let a test hand back several files at once.
     */
    override fun getMode() = MODE_OPEN_MULTIPLE
    override fun getAcceptTypes() = arrayOf("*/*")
    override fun isCaptureEnabled() = false
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val pdf = "%PDF-1.4 test".toByteArray()
    private val pdfBase64 = Base64.encodeToString(pdf, Base64.NO_WRAP)
    private val app = RuntimeEnvironment.getApplication()
    private val launch by lazy { app.packageManager.getLaunchIntentForPackage(app.packageName)!! }
    /**
     * setup() takes the activity through create, start and resume, so its Compose content and
     * WebView exist when webView is read.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java, launch).setup().get() }
    private val webView by lazy { activity.window.decorView.findWebView()!! }
    private val bridge by lazy {
        // The same object the WebView exposes as AndroidBridge, so tests call its methods as the
        // page's script would.
        shadowOf(webView).getJavascriptInterface("AndroidBridge") as MainActivity.BlobDownloadBridge
    }
    /**
     * One entry per file-chooser callback, in order; a null entry records a callback that received
     * null.
     */
    private val pageReceived = mutableListOf<List<Uri>?>()

    @Before
    fun forgetCacheDirOfEarlierTests() {
        // FileProvider caches its roots statically; each Robolectric test has another cache dir.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    private fun showFileChooser() {
        val chromeClient = shadowOf(webView).webChromeClient
        // Each answer is stored as a List because arrays compare by identity; the assert checks
        // that the client claims the request by returning true.
        assertTrue(chromeClient.onShowFileChooser(webView, { pageReceived += it?.toList() }, FileInputParams))
    }

    private fun openFileChooser(): Intent {
        showFileChooser()
        // Consumes the intent the activity started for a result; receiveResult later matches on
        // this same intent.
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    private fun cameraOutput(chooser: Intent): Uri {
        @Suppress("DEPRECATION")
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        return camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!
    }

    /** Waits for what the bridge's background thread posts back to the UI thread. */
    private fun <T> await(probe: () -> T?): T {
        // Up to 250 polls 20 ms apart, about five seconds, before the test fails.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("nothing arrived")
    }

    private fun awaitToast() = await { ShadowToast.getTextOfLatestToast() }

    /**
     * Looks the file up in MediaStore Downloads by display name and reads its bytes back; the
     * indices follow the columns array: 0 id, 1 relative path, 2 pending flag.
     */
    private fun savedDownload(name: String): ByteArray {
        val resolver = activity.contentResolver
        val columns = arrayOf(MediaColumns._ID, MediaColumns.RELATIVE_PATH, MediaColumns.IS_PENDING)
        val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        resolver.query(downloads, columns, "${MediaColumns.DISPLAY_NAME} = ?", arrayOf(name), null)!!.use {
            assertTrue("$name not saved", it.moveToFirst())
            // The trailing slash is trimmed so the check holds whether or not the stored path ends
            // with one.
            assertEquals("Download/ctnative", it.getString(1).trimEnd('/'))
            assertEquals(0, it.getInt(2))
            return resolver.openInputStream(ContentUris.withAppendedId(downloads, it.getLong(0)))!!.readBytes()
        }
    }

    @Test
    fun launcherStartsMainActivityShowingTheWebApp() {
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals("https://webapp.example/", shadowOf(webView).lastLoadedUrl)
        assertEquals("ctnative", activity.getString(R.string.app_name))
    }

    @Test
    fun fileInputOffersDocumentsAndCameraAndHandsPickedFilesToThePage() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val chooser = openFileChooser()

        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val documents = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(documents.hasCategory(Intent.CATEGORY_OPENABLE))
        val photo = cameraOutput(chooser)
        assertEquals("com.zendatra.ctnative.fileprovider", photo.authority)
        // The camera writes to a capture_*.jpg file shared through the app's FileProvider
        // authority.
        assertTrue(photo.lastPathSegment!!.matches(Regex("capture_.*\\.jpg")))

        val first = Uri.parse("content://docs/1")
        val second = Uri.parse("content://docs/2")
        val picked = Intent().apply {
            // Two URIs in ClipData mimic a multiple selection; both must reach the page in one
            // callback.
            clipData = ClipData.newRawUri(null, first).apply { addItem(ClipData.Item(second)) }
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked)
        assertEquals(listOf(listOf(first, second)), pageReceived)
    }

    @Test
    fun fileChooserAnswersThePageWithOneFileThePhotoOrNull() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        openFileChooser()
        val chooser = openFileChooser()
        assertEquals(listOf(null), pageReceived) // the chooser still waiting gets null
        // RESULT_OK with no data intent means the camera was used, so the page gets the photo URI
        // offered earlier.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(listOf(cameraOutput(chooser)), pageReceived[1])

        val one = Uri.parse("content://docs/1")
        shadowOf(activity).receiveResult(openFileChooser(), Activity.RESULT_OK, Intent().setData(one))
        assertEquals(listOf(one), pageReceived[2])

        shadowOf(activity).receiveResult(openFileChooser(), Activity.RESULT_CANCELED, null)
        // A cancel still answers the page, with null, making four answers in total.
        assertEquals(4, pageReceived.size)
        assertNull(pageReceived[3])
    }

    @Test
    fun deniedCameraOpensTheChooserWithoutIt() {
        showFileChooser()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        // -1 is PERMISSION_DENIED; the activity still goes on to open the chooser.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))

        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Without initial intents the camera option is left out, and only the document picker is
        // offered.
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS))
    }

    @Test
    fun httpLinkIsQueuedWithDownloadManager() {
        val url = "https://webapp.example/files/report.pdf"
        // The cookie set here must be copied into the download request's headers.
        CookieManager.getInstance().setCookie(url, "session=abc")
        // With an empty Content-Disposition, the file name comes from the URL's last path segment.
        shadowOf(webView).downloadListener.onDownloadStart(url, "TestAgent/1", "", "application/pdf", 10)

        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = shadowOf(shadowOf(manager).getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("TestAgent/1", headers["User-Agent"])
        assertEquals("session=abc", headers["Cookie"])
        assertEquals("report.pdf", request.title)
        assertTrue(request.destination.path!!.endsWith("/Download/ctnative/report.pdf"))
        assertEquals("Downloading to Downloads/ctnative/report.pdf", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blobLinkFetchesInThePageAndSavesTheBytes() {
        val url = "blob:https://webapp.example/it's\\1"
        shadowOf(webView).downloadListener.onDownloadStart(
            url, "TestAgent/1", "attachment; filename=\"it's.pdf\"", "application/pdf", 10
        )
        val script = shadowOf(webView).lastEvaluatedJavascript
        // Escaping traced: the URL part it's\1 becomes it\'s\\1, with the backslash doubled and a
        // backslash put before the quote.
        assertTrue(script, script.contains("fetch('blob:https://webapp.example/it\\'s\\\\1')"))
        // The name comes from the quoted filename in Content-Disposition and is escaped the same
        // way; blob.type falls back to an empty string.
        assertTrue(script, script.contains("AndroidBridge.onBlobDownload(base64, blob.type || '', 'it\\'s.pdf')"))

        // The shadow WebView only records evaluated script, so the test plays the page's part and
        // calls the bridge itself.
        bridge.onBlobDownload(pdfBase64, "application/pdf", "it's.pdf")
        assertEquals("已保存到 Downloads/ctnative/it's.pdf", awaitToast())
        assertArrayEquals(pdf, savedDownload("it's.pdf"))
    }

    @Test
    fun blobWithoutNameInDispositionGetsTimestampName() {
        val url = "blob:https://webapp.example/1"
        shadowOf(webView).downloadListener.onDownloadStart(url, "", "", "application/pdf", 10)
        val script = shadowOf(webView).lastEvaluatedJavascript
        // With no filename in the disposition, the script names the file download_ plus digits,
        // with the pdf extension for application/pdf.
        assertTrue(script, Regex("'download_\\d+\\.pdf'").containsMatchIn(script))
    }

    @Test
    fun blobDownloadFailsOnEmptyDataAndKeepsOnlyTheLastNameSegment() {
        bridge.onBlobDownload("", "", "x.pdf")
        assertEquals("Download failed", awaitToast())

        ShadowToast.reset()
        // Toasts were reset just before, so await cannot return the earlier message; of ../a/b\c
        // only c survives, and .pdf is added.
        bridge.onBlobDownload(pdfBase64, "application/pdf", "../a/b\\c")
        assertEquals("已保存到 Downloads/ctnative/c.pdf", awaitToast())
        assertArrayEquals(pdf, savedDownload("c.pdf"))
    }

    @Test
    fun openPdfOffersTheFileToAViewer() {
        bridge.openPdf(pdfBase64, "application/pdf", "r.pdf")
        val chooser = await { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // The file is written under cacheDir/exports and shared as a content URI through the
        // FileProvider.
        assertEquals(Uri.parse("content://com.zendatra.ctnative.fileprovider/exports/r.pdf"), view.data)
        assertArrayEquals(pdf, File(activity.cacheDir, "exports/r.pdf").readBytes())
    }

    @Test
    fun openPdfToastsWhenDataIsEmptyOrNoViewerIsFound() {
        bridge.openPdf("", "application/pdf", "r.pdf")
        assertEquals("Open failed", awaitToast())

        ShadowToast.reset()
        // checkActivities(true) makes Robolectric refuse to start an intent that nothing resolves,
        // and the activity reports this as having no viewer.
        shadowOf(app).checkActivities(true)
        bridge.openPdf(pdfBase64, "application/pdf", "r.pdf")
        assertEquals("No PDF viewer found", awaitToast())
    }

    @Test
    fun savePdfSavesToDownloads() {
        // A name with no extension gets .pdf added before saving.
        bridge.savePdf(pdfBase64, "application/pdf", "invoice")
        assertEquals("已保存到 Downloads/ctnative/invoice.pdf", awaitToast())
        assertArrayEquals(pdf, savedDownload("invoice.pdf"))
    }
}
