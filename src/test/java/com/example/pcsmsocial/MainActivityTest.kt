/*
 * Robolectric tests that launch MainActivity, find the SwipeRefreshLayout and its WebView in the
 * view tree, then drive the WebView's client, chrome client and download listener by hand to check
 * how the screen reacts. Native permission dialogs and file choosers are answered by taking the
 * next started activity-for-result from the activity shadow and sending a result back, so pending
 * requests are answered in the order they were started. Assertions read results back through the
 * shadows: loaded URLs, back and reload counts, DownloadManager requests, toasts and log lines.
 */
package com.example.pcsmsocial

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

import java.time.Duration

/** The web portal can't be had here: each test plays the page's side through the clients MainScreen installed. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var webView: WebView
    /**
     * Read through the shadow on every access, so each use sees whichever client is installed at
     * that moment rather than one captured at setup.
     */
    private val webViewClient get() = shadowOf(webView).webViewClient
    private val chromeClient get() = shadowOf(webView).webChromeClient
    /**
     * The DownloadManager shadow records enqueued requests, which the download tests count and
     * inspect.
     */
    private val downloads get() = shadowOf(activity.getSystemService(DownloadManager::class.java))

    @Before
    fun launch() {
        // setup() drives the activity through creation to a resumed, visible state, so the views
        // built by setContent can be searched.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        swipeRefresh = activity.window.decorView.find(SwipeRefreshLayout::class.java)!!
        webView = swipeRefresh.find(WebView::class.java)!!
    }

    /**
     * Depth-first search for the first view of the given type: the view itself if it matches,
     * otherwise the first match among its children in order; null when nothing in the subtree
     * matches.
     */
    private fun <T> View.find(type: Class<T>): T? =
        if (type.isInstance(this)) type.cast(this) else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find(type) }

    /**
     * Runs main-looper work posted within the next 100 ms, so a state change made by a callback is
     * applied before assertions read it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Plays the page's request: answer stays null until grant or deny is called, then holds the
     * granted resources or an empty array. The origin defaults to the portal; tests pass another
     * to see a request from elsewhere.
     */
    private class PageRequest(private vararg val wanted: String, private val from: String = "https://portal.example/") : PermissionRequest() {
        var answer: Array<String>? = null
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { answer = resources }
        override fun deny() { answer = emptyArray() }
    }

    /** Answers the pending native permission request as the system does, granting [granted] alone; returns what was asked. */
    private fun answerPermissions(vararg granted: String): List<String> {
        // The permission dialog is started as an activity for result, so the pending request is
        // taken from the shadow's queue of started activities.
        val request = shadowOf(activity).nextStartedActivityForResult
        val names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Granted first so a later check of the held permissions agrees with the result sent back.
        shadowOf(activity.application).grantPermissions(*granted)
        shadowOf(activity).receiveResult(request.intent, RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { if (names[it] in granted) 0 else -1 }))
        return names.toList()
    }

    /**
     * Every value passed to the callback, null included, is appended to received, so a test can
     * count answers and see which came last; returns whatever onShowFileChooser returns.
     */
    private fun openChooser(received: MutableList<Array<Uri>?>) = chromeClient.onShowFileChooser(webView, { received += it }, null)

    private fun answerChooser(resultCode: Int, result: Intent?) {
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // Checks the pending activity is the content chooser and not a permission dialog before
        // answering it.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        shadowOf(activity).receiveResult(chooser.intent, resultCode, result)
    }

    /**
     * Only the allow flag of each answer is recorded, in the order answers arrive.
     */
    private fun askLocation(answers: MutableList<Boolean>, origin: String = "https://portal.example/") =
        chromeClient.onGeolocationPermissionsShowPrompt(origin) { _, allow, _ -> answers += allow }

    private fun download(url: String) =
        shadowOf(webView).downloadListener.onDownloadStart(url, "TestAgent/1.0", "attachment; filename=report.pdf", "application/pdf", 10)

    @Test
    fun launchLoadsThePortalInAWebViewInsideTheSwipeRefreshLayout() {
        assertSame(swipeRefresh, webView.parent)
        assertEquals("https://portal.example/logs/login.php", shadowOf(webView).lastLoadedUrl)
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && allowFileAccess && javaScriptCanOpenWindowsAutomatically)
            assertFalse(mediaPlaybackRequiresUserGesture)
            assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, mixedContentMode)
        }
    }

    @Test
    fun backGoesBackInTheWebViewWhileItCanThenLeavesTheActivity() {
        shadowOf(webView).pushEntryToHistory("https://portal.example/logs/login.php")
        shadowOf(webView).pushEntryToHistory("https://portal.example/logs/index.php")
        // History now holds two entries; reporting the visit and idling lets the screen's back
        // handling see that going back is possible.
        webViewClient.doUpdateVisitedHistory(webView, "https://portal.example/logs/index.php", false)
        idle()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        // After the one goBack nothing is left to go back to; once the finished page is reported,
        // a second back press is expected to finish the activity and leave the goBack count at 1.
        webViewClient.onPageFinished(webView, "https://portal.example/logs/login.php")
        idle()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pullReloadsAndTheSpinnerFollowsThePageLoad() {
        // a pull reaches this listener once the layout's spinner animation is drawn, which Robolectric does not draw
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipeRefresh, "mListener").onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // The spinner is expected on from page start and off at page finish.
        webViewClient.onPageStarted(webView, "https://portal.example/logs/login.php", null)
        idle()
        assertTrue(swipeRefresh.isRefreshing)
        webViewClient.onPageFinished(webView, "https://portal.example/logs/login.php")
        idle()
        assertFalse(swipeRefresh.isRefreshing)
    }

    @Test
    fun progressBarShowsBelowAHundredAndGoesAtAHundred() {
        // Walks the semantics tree depth-first for the first node with progress range info and
        // returns its current value, or null when no node has one, so null means the bar is gone.
        fun SemanticsNode.progress(): Float? = config.getOrNull(ProgressBarRangeInfo)?.current ?: children.firstNotNullOfOrNull { it.progress() }
        val compose = activity.window.decorView.find(ViewRootForTest::class.java)!!.semanticsOwner
        chromeClient.onProgressChanged(webView, 40)
        idle()
        // Progress reported as 40 out of 100 is expected as the fraction 0.4.
        assertEquals(0.4f, compose.unmergedRootSemanticsNode.progress())
        chromeClient.onProgressChanged(webView, 100)
        idle()
        assertNull(compose.unmergedRootSemanticsNode.progress())
    }

    @Test
    fun pickedFileReachesThePage() {
        val received = mutableListOf<Array<Uri>?>()
        val picked = Uri.parse("content://media/picked/1")
        // True tells the WebView the callback will be answered later.
        assertTrue(openChooser(received))
        answerChooser(RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), received.single())
        // The answered callback is cleared, so a later chooser starts with none pending.
        assertNull(activity.filePathCallback)
    }

    @Test
    fun chooserHandsOnSeveralFilesCancelsAnEarlierCallbackAndAnswersACancelWithNull() {
        val received = mutableListOf<Array<Uri>?>()
        val (first, second) = listOf(Uri.parse("content://media/picked/1"), Uri.parse("content://media/picked/2"))
        openChooser(received)
        // Two picks travel in clipData rather than data, exercising the multi-item branch of the
        // result handler.
        answerChooser(RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, first).apply { addItem(ClipData.Item(second)) } })
        assertArrayEquals(arrayOf(first, second), received.single())

        val pending = mutableListOf<Array<Uri>?>()
        // The second open is expected to answer the pending callback with null at once; of the two
        // cancels, the first reaches the newer callback with null and the second finds none, so
        // pending holds exactly one null.
        openChooser(pending)
        openChooser(received)
        answerChooser(RESULT_CANCELED, null)
        answerChooser(RESULT_CANCELED, null)
        assertEquals(listOf(null), pending)
        assertNull(received.last())

        // checkActivities(true) makes starting an activity with no handler fail, so the chooser
        // cannot open; onShowFileChooser is then expected to return false and keep no callback.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(openChooser(received))
        assertNull(activity.filePathCallback)
    }

    @Test
    fun cameraAndMicrophoneAreAskedForNativelyThenGrantedToThePage() {
        val request = PageRequest(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        chromeClient.onPermissionRequest(request)
        // No answer reaches the page until the native dialog returns.
        assertNull(request.answer)
        // Video capture maps to CAMERA and audio capture to RECORD_AUDIO, asked for in that order.
        assertEquals(listOf(CAMERA, RECORD_AUDIO), answerPermissions(CAMERA, RECORD_AUDIO))
        assertArrayEquals(request.resources, request.answer)
    }

    @Test
    fun pageRequestIsDeniedWhenRefusedAndGrantedAtOnceWhenHeld() {
        val refused = PageRequest(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        chromeClient.onPermissionRequest(refused)
        // Only one of the two needed permissions is granted, and the whole page request is
        // expected to be denied.
        answerPermissions(RECORD_AUDIO)
        assertArrayEquals(emptyArray(), refused.answer)

        val held = PageRequest(RESOURCE_AUDIO_CAPTURE)
        // RECORD_AUDIO is held from the grant above, so this request is granted without a dialog;
        // the same request from another origin is denied outright, and no dialog starts for
        // either.
        chromeClient.onPermissionRequest(held)
        assertArrayEquals(held.resources, held.answer)
        val elsewhere = PageRequest(RESOURCE_AUDIO_CAPTURE, from = "https://elsewhere.example/")
        chromeClient.onPermissionRequest(elsewhere)
        assertArrayEquals(emptyArray(), elsewhere.answer)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun locationIsAskedForNativelyAndThePromptGetsTheAnswer() {
        val answers = mutableListOf<Boolean>()
        askLocation(answers)
        // Both location permissions are asked for; granting only the coarse one is expected to be
        // enough to allow.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), answerPermissions(ACCESS_COARSE_LOCATION))
        assertEquals(listOf(true), answers)
    }

    @Test
    fun locationPromptIsRefusedWhenRefusedAndAnsweredAtOnceWhenHeld() {
        val answers = mutableListOf<Boolean>()
        askLocation(answers)
        // Granting nothing answers false; once fine location is held, the portal is allowed at
        // once while another origin is refused, with no further dialog.
        answerPermissions()
        shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        askLocation(answers)
        askLocation(answers, "https://elsewhere.example/")
        assertEquals(listOf(false, true, false), answers)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun downloadIsEnqueuedWithCookiesUserAgentAndFileName() {
        // The cookie stored for the download URL is expected in the request's cookie header.
        CookieManager.getInstance().setCookie("https://portal.example/logs/report", "session=42")
        download("https://portal.example/logs/report")
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("report.pdf", request.title)
        // The file name from the content disposition is used as the title and as the target in the
        // Download directory.
        assertTrue(request.destination.path!!.endsWith("/Download/report.pdf"))
        assertEquals(listOf("cookie" to "session=42", "User-Agent" to "TestAgent/1.0"), request.requestHeaders.map { it.first to it.second })
        assertEquals("Downloading file...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadOnAndroid9AsksForStorageFirst() {
        // SDK_INT is a static field, so it is lowered to Android 9, where writing to storage needs
        // a runtime permission, and set back in finally so later tests do not see it.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            download("https://portal.example/logs/report")
            // The first download is refused and enqueues nothing; the second asks again, and
            // granting is expected to enqueue exactly one request.
            answerPermissions()
            assertEquals("Storage permission denied. Cannot download file.", ShadowToast.getTextOfLatestToast())
            download("https://portal.example/logs/report")
            assertEquals(listOf(WRITE_EXTERNAL_STORAGE), answerPermissions(WRITE_EXTERNAL_STORAGE))
            assertEquals(1, downloads.requestCount)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }

    @Test
    fun downloadThatDownloadManagerRefusesShowsTheFailure() {
        // DownloadManager builds requests only for http and https URIs, so a blob URL fails;
        // nothing is enqueued and the toast carries the error.
        download("blob:https://portal.example/1234")
        assertEquals(0, downloads.requestCount)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed: "))
    }

    @Test
    fun pageConsoleLinesAreLogged() {
        chromeClient.onConsoleMessage(ConsoleMessage("ready", "https://portal.example/app.js", 7, ConsoleMessage.MessageLevel.LOG))
        // Expected format is the message, then the source line number and source id.
        assertEquals("ready -- From line 7 of https://portal.example/app.js", ShadowLog.getLogsForTag("WebViewConsole").single().msg)
    }
}
