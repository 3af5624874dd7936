/*
 * Shows a full-screen WebView, wrapped in a pull-to-refresh layout, that opens the portal login
 * page, with a thin progress bar along the top edge. WebView callbacks write Compose state
 * objects, and the back handler, the AndroidView update block and the progress indicator read
 * them. File picking, runtime permission prompts and downloads go through the hosting
 * MainActivity. A callback is stored on it through filePathCallback or
 * setPermissionRequestCallback before one of its launchers starts, so the result can be routed
 * back to the waiting WebView request. When the context is not a MainActivity, these features
 * refuse the request or do nothing.
 */
package com.example.pcsmsocial.ui.main

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.ConsoleMessage
import android.widget.Toast

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.pcsmsocial.MainActivity

/**
 * The page loaded at startup, and the only host allowed camera, microphone and location; requests
 * are matched against the host parsed from this URL, not the full URL.
 */
private const val PORTAL_URL = "https://portal.example/logs/login.php"

/**
 * Builds the screen. The WebView is created once in the AndroidView factory; later recompositions
 * only run the update block and redraw the progress bar.
 */
@Composable
fun MainScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Null when the composable is hosted by any other context, which switches off file choosing,
    // device permissions and downloads below.
    val mainActivity = context as? MainActivity
    // Filled in at the end of the factory so the refresh listener and the back handler can reach
    // the WebView; remember keeps it, and the other states, across recompositions.
    val webViewInstance = remember { mutableStateOf<WebView?>(null) }
    // Refreshed after each page load and history update, because the WebView does not report
    // back-stack changes as Compose state.
    val canGoBack = remember { mutableStateOf(false) }
    // Drives the SwipeRefreshLayout spinner through the update block. It is set true both on a
    // pull gesture and on any page start.
    val isRefreshing = remember { mutableStateOf(false) }
    // Load progress from 0 to 1. For example, a WebView report of 45 becomes 0.45.
    val progress = remember { mutableFloatStateOf(0f) }

    // Only enabled while the WebView has history. Otherwise the back press falls through to the
    // activity's default handling, such as closing it.
    BackHandler(canGoBack.value) {
        webViewInstance.value?.goBack()
    }

    Box(modifier = modifier.fillMaxSize()) {
        AndroidView(
            factory = { ctx ->
                SwipeRefreshLayout(ctx).apply {
                    // The same ARGB colour is used for the progress indicator at the bottom of the
                    // file.
                    setColorSchemeColors(Color(0xFF673379).toArgb())
                    // A pull reloads the current page. The spinner is cleared again only when
                    // onPageFinished sets isRefreshing to false.
                    setOnRefreshListener {
                        isRefreshing.value = true
                        webViewInstance.value?.reload()
                    }
                    addView(
                        WebView(ctx).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            // Keeps navigation inside this WebView and mirrors load and history
                            // events into the Compose state above.
                            webViewClient = object : WebViewClient() {
                                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                                    super.onPageStarted(view, url, favicon)
                                    isRefreshing.value = true
                                }

                                override fun onPageFinished(view: WebView?, url: String?) {
                                    super.onPageFinished(view, url)
                                    isRefreshing.value = false
                                    // The elvis fallback treats a null view as having no history,
                                    // which disables the BackHandler.
                                    canGoBack.value = view?.canGoBack() ?: false
                                }

                                // Also fires for in-page history changes that may not trigger
                                // onPageFinished, so canGoBack stays current on those pages.
                                override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                                    super.doUpdateVisitedHistory(view, url, isReload)
                                    canGoBack.value = view?.canGoBack() ?: false
                                }
                            }
                            // Connects browser features the WebView cannot handle alone (file
                            // inputs, media and location permissions, console output) to the
                            // activity and to logcat.
                            webChromeClient = object : WebChromeClient() {
                                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                    super.onProgressChanged(view, newProgress)
                                    progress.floatValue = newProgress / 100f
                                }

                                // Returning true promises that filePathCallback will be answered
                                // later. The activity's fileChooserLauncher result is expected to
                                // deliver the chosen URIs through the stored callback.
                                override fun onShowFileChooser(
                                    webView: WebView?,
                                    filePathCallback: ValueCallback<Array<Uri>>?,
                                    fileChooserParams: FileChooserParams?
                                ): Boolean {
                                    if (mainActivity == null) return false

                                    // Answers any earlier, still-pending chooser with null, which
                                    // cancels it, before the new callback takes its place. Only
                                    // one chooser can be pending at a time.
                                    mainActivity.filePathCallback?.onReceiveValue(null)
                                    mainActivity.filePathCallback = filePathCallback

                                    // Prefers the intent built from the page's own file-input
                                    // parameters. It falls back to a generic picker for openable
                                    // content of any type when no parameters are given.
                                    val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                                        type = "*/*"
                                        addCategory(Intent.CATEGORY_OPENABLE)
                                    }

                                    return try {
                                        mainActivity.fileChooserLauncher.launch(
                                            intent
                                        )
                                        true
                                    } catch (e: ActivityNotFoundException) {
                                        // No app can handle the intent. The stored callback is
                                        // dropped, and returning false tells the WebView that no
                                        // chooser was shown.
                                        mainActivity.filePathCallback = null
                                        false
                                    }
                                }

                                // Grants page requests for camera or microphone only after the
                                // matching Android runtime permissions exist, asking the user for
                                // them first if needed.
                                override fun onPermissionRequest(request: PermissionRequest) {
                                    val requestedResources = request.resources
                                    Log.d("WebViewPermissions", "onPermissionRequest called for resources: ${requestedResources.joinToString()}")

                                    // Requests from any origin whose host differs from the
                                    // portal's, or without an activity to ask through, are refused
                                    // at once.
                                    if (mainActivity == null || request.origin.host != PORTAL_URL.toUri().host) {
                                        request.deny()
                                        return
                                    }

                                    val permissionsToRequest = mutableListOf<String>()
                                    var needsCamera = false
                                    var needsAudio = false

                                    // Only video and audio capture are mapped to device
                                    // permissions. Other requested resources set no flag, so they
                                    // are granted or denied together with these.
                                    requestedResources.forEach { resource ->
                                        if (resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE) {
                                            needsCamera = true
                                        }
                                        if (resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE) {
                                            needsAudio = true
                                        }
                                    }

                                    // Only permissions not yet held are queued. For example, a
                                    // request for video and audio with camera already allowed asks
                                    // only for RECORD_AUDIO.
                                    if (needsCamera && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                        permissionsToRequest.add(Manifest.permission.CAMERA)
                                    }
                                    if (needsAudio && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                        permissionsToRequest.add(Manifest.permission.RECORD_AUDIO)
                                    }

                                    if (permissionsToRequest.isNotEmpty()) {
                                        Log.d("WebViewPermissions", "Requesting native permissions: ${permissionsToRequest.joinToString()}")
                                        mainActivity.setPermissionRequestCallback { permissionResults ->
                                            val cameraGranted = !needsCamera || (permissionResults[Manifest.permission.CAMERA] == true || ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                                            // A permission missing from the result map still
                                            // counts as granted if it is already held. In the
                                            // example above, CAMERA is absent from the results,
                                            // but checkSelfPermission passes, so the answer
                                            // depends only on audio.
                                            val audioGranted = !needsAudio || (permissionResults[Manifest.permission.RECORD_AUDIO] == true || ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)

                                            // All or nothing: the WebView receives the full
                                            // requested set or a denial, never a partial grant.
                                            if (cameraGranted && audioGranted) {
                                                Log.d("WebViewPermissions", "Permissions granted natively. Granting WebView request.")
                                                request.grant(requestedResources)
                                            } else {
                                                Log.d("WebViewPermissions", "Permissions denied natively. Denying WebView request.")
                                                request.deny()
                                            }
                                        }
                                        // The callback is stored before the launch so it is in
                                        // place when the result arrives.
                                        mainActivity.permissionLauncher.launch(permissionsToRequest.toTypedArray())
                                    } else {
                                        Log.d("WebViewPermissions", "Permissions already granted natively. Granting WebView request.")
                                        request.grant(requestedResources)
                                    }
                                }

                                // Same host rule as onPermissionRequest. The two false arguments
                                // in the invoke calls below also stop the WebView from remembering
                                // the decision.
                                override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                                    Log.d("WebViewPermissions", "onGeolocationPermissionsShowPrompt called for origin: $origin")

                                    if (mainActivity == null || origin?.toUri()?.host != PORTAL_URL.toUri().host) {
                                        callback?.invoke(origin, false, false)
                                        return
                                    }

                                    val fineLocationGranted = ContextCompat.checkSelfPermission(
                                        mainActivity,
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                    ) == PackageManager.PERMISSION_GRANTED
                                    val coarseLocationGranted = ContextCompat.checkSelfPermission(
                                        mainActivity,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                    ) == PackageManager.PERMISSION_GRANTED

                                    // Either fine or coarse location is enough. The native prompt
                                    // appears only when neither is held.
                                    if (!fineLocationGranted && !coarseLocationGranted) {
                                        Log.d("WebViewPermissions", "Location permission not granted. Requesting natively.")
                                        mainActivity.setPermissionRequestCallback { permissionResults ->
                                            val locationGranted =
                                                permissionResults[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                                                        permissionResults[Manifest.permission.ACCESS_COARSE_LOCATION] == true
                                            Log.d("WebViewPermissions", "Location request native result: $locationGranted. Invoking Geolocation callback.")
                                            // Reports success if the user allowed either of the
                                            // two location permissions in the dialog.
                                            callback?.invoke(origin, locationGranted, false)
                                        }
                                         // Both location permissions are asked for together, so
                                         // the user can choose between precise and approximate
                                         // location.
                                         mainActivity.permissionLauncher.launch(
                                             arrayOf(
                                                 Manifest.permission.ACCESS_FINE_LOCATION,
                                                 Manifest.permission.ACCESS_COARSE_LOCATION
                                             )
                                         )

                                    } else {
                                        Log.d("WebViewPermissions", "Location permission already granted natively. Invoking Geolocation callback.")
                                        callback?.invoke(origin, true, false)
                                    }
                                }

                                // Sends page console output to logcat. A null message still logs,
                                // with "null" in each field.
                                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                                    Log.d(
                                        "WebViewConsole",
                                        "${consoleMessage?.message()} -- From line " +
                                        "${consoleMessage?.lineNumber()} of " +
                                                "${consoleMessage?.sourceId()}"
                                    )
                                    // Returning true marks the message as handled.
                                    return true
                                }
                            }

                            // The storage, file and content access settings below are part of the
                            // page's runtime environment; changing them can break the portal's
                            // scripts or uploads.
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.databaseEnabled = true
                            settings.allowFileAccess = true
                            settings.allowContentAccess = true
                            settings.useWideViewPort = true
                            settings.loadWithOverviewMode = true
                            settings.javaScriptCanOpenWindowsAutomatically = true
                            // Geolocation has to be switched on here as well as allowed in
                            // onGeolocationPermissionsShowPrompt before any location reaches the
                            // page.
                            settings.setGeolocationEnabled(true)
                            // Lets media, such as a camera preview opened after
                            // onPermissionRequest, play without a user tap.
                            settings.mediaPlaybackRequiresUserGesture = false
                            // Compatibility mode lets the WebView decide which insecure
                            // subresources to load on secure pages, rather than always allowing or
                            // always blocking them.
                            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

                            // Hands file downloads to the system DownloadManager instead of the
                            // WebView, which cannot save them itself.
                            setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
                                Log.d("WebViewDownload", "Download requested for URL: $url")
                                // Without the activity, the download is logged and then ignored.
                                if (mainActivity == null) return@setDownloadListener

                                // The file name is worked out from the Content-Disposition header,
                                // the URL and the MIME type, and is used both as the notification
                                // title and as the saved file name.
                                val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)

                                // Kept as a lambda so it can run either at once or later from the
                                // permission callback below.
                                val startDownload = {
                                    try {
                                        val request = DownloadManager.Request(url.toUri())

                                        // Cookie handling
                                        val cookies = CookieManager.getInstance().getCookie(url)
                                        // Copies the WebView's cookies for this URL and its user
                                        // agent, so the download is made as the same signed-in
                                        // browser session.
                                        request.addRequestHeader("cookie", cookies)
                                        request.addRequestHeader("User-Agent", userAgent)

                                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                        request.setTitle(fileName)
                                        request.setDescription("Downloading file...")
                                        // Saves into the shared public Downloads folder. Any
                                        // failure while building or queuing the request is caught
                                        // below and shown to the user.
                                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

                                        val dm = mainActivity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                                        // enqueue returns at once. The download itself, and its
                                        // completion notification, are handled by the system
                                        // service.
                                        dm.enqueue(request)

                                        Toast.makeText(mainActivity, "Downloading file...", Toast.LENGTH_SHORT).show()
                                    } catch (e: Exception) {
                                        Log.e("WebViewDownload", "DownloadManager failed", e)
                                        Toast.makeText(mainActivity, "Download failed: ${e.message}", Toast.LENGTH_LONG).show()
                                    }
                                }

                                // Only Android 9 and earlier need the write permission to save
                                // into the public Downloads folder. Newer versions skip straight
                                // to startDownload.
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                                    ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    mainActivity.setPermissionRequestCallback { permissionResults ->
                                        if (permissionResults[Manifest.permission.WRITE_EXTERNAL_STORAGE] == true) {
                                            startDownload()
                                        } else {
                                            Toast.makeText(mainActivity, "Storage permission denied. Cannot download file.", Toast.LENGTH_LONG).show()
                                        }
                                    }
                                    // The download starts only if this dialog result grants the
                                    // permission; a denial shows a message and nothing is saved.
                                    mainActivity.permissionLauncher.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                } else {
                                    startDownload()
                                }
                            }

                            // Loads the page before the WebView is attached to the layout. Its
                            // progress and page-start callbacks start updating the state from then
                            // on.
                            loadUrl(PORTAL_URL)
                            // Set during the factory, so the refresh listener and the BackHandler
                            // find a WebView before any user input.
                            webViewInstance.value = this
                        }
                    )
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { swipeRefreshLayout ->
                swipeRefreshLayout.isRefreshing = isRefreshing.value
            }
        )

        // The bar is shown only while loading. At 100 the progress equals 1f and the bar is
        // removed; a new page start brings it back as soon as progress drops below 1 again.
        if (progress.floatValue < 1f) {
            LinearProgressIndicator(
                progress = { progress.floatValue },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .align(Alignment.TopCenter),
                color = Color(0xFF673379),
                trackColor = Color.Transparent
            )
        }
    }
}
