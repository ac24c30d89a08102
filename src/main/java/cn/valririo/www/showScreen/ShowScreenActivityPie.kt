/*
 * Hosts a full-screen WebView whose page comes from a "URL" intent extra or from the current
 * orientation, and routes the page's camera, microphone and geolocation requests to Android
 * runtime permissions. onCreate picks the URL, configures the settings and installs the chrome and
 * view clients before loading; onConfigurationChanged picks the URL again and reloads only when it
 * differs. One flavor check gates keep-screen-on, software rendering, stricter file and cache
 * settings, crash-report context and every grant of a page permission; when it is false, page
 * prompts are denied. Page requests that wait on the system dialog are kept in pending fields and
 * settled together in onRequestPermissionsResult. Subclasses hook in through onPageFinished,
 * addLog and webview.
 */
package cn.valririo.www.showScreen

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import cn.valririo.www.showScreen.R
import com.tencent.bugly.crashreport.CrashReport

open class ShowScreenActivityPie : BaseActivity() {

    /**
     * Set only by updateUrl; it is lateinit, so reading it before any branch there has assigned it
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var url: String
    private lateinit var settings: WebSettings
    /**
     * Readable from outside but assignable only by this class and subclasses; onResume, onPause
     * and onDestroy check isInitialized before touching it.
     */
    lateinit var webview: WebView
        protected set
    private lateinit var loading_rl: RelativeLayout

    companion object {
        /**
         * Request code for every runtime permission dialog started here;
         * onRequestPermissionsResult ignores results carrying any other code.
         */
        private const val REQUEST_H5_PERMISSIONS = 3001
        /**
         * Longest value sent per crash-report key; putBuglyUserData cuts longer strings to this
         * many characters.
         */
        private const val BUGLY_USER_DATA_VALUE_MAX_LENGTH = 200
        /**
         * Requested as a batch when the activity starts or the URL changes, so later page prompts
         * can often be granted without a dialog.
         */
        private val TV_KDS_BOARD_STARTUP_PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        private val TV_KDS_BOARD_LOCATION_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }

    /**
     * At most one media request from the page waits here for the system dialog; it is granted or
     * denied in resolvePendingWebPermissionRequest.
     */
    private var pendingPermissionRequest: PermissionRequest? = null
    /**
     * Origin and callback of the latest page location prompt; a newer prompt overwrites both
     * before the dialog result arrives.
     */
    private var pendingGeolocationOrigin: String? = null
    private var pendingGeolocationCallback: GeolocationPermissions.Callback? = null
    /**
     * True while a system permission dialog started by requestMissingRuntimePermissions is open;
     * it blocks a second request until onRequestPermissionsResult clears it.
     */
    private var requestingH5Permissions = false

    @SuppressLint("JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_screen_pie)

        // The order below matters: updateUrl must run before the flavor helpers and the logging,
        // because they read url.
        webview = findViewById<WebView>(R.id.webview)
        loading_rl = findViewById<RelativeLayout>(R.id.loading_rl)
        updateUrl()
        println("webview..." + webview)
        println("ShowScreenActivityPie url..." + url)
        applyTvKdsBoardKeepScreenOn()
        applyKdsBoardWebViewCompat(url)

        // Removes any objects bound under these names, so page scripts cannot call into them.
        webview.removeJavascriptInterface("searchBoxJavaBridge_")
        webview.removeJavascriptInterface("accessibility")
        webview.removeJavascriptInterface("accessibilityTraversal")
        settings = webview.settings
        settings.setSupportZoom(true)
        settings.setUseWideViewPort(true)
        settings.setLoadWithOverviewMode(true)
        settings.setDomStorageEnabled(true)
        settings.javaScriptEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.setGeolocationEnabled(true)
        settings.setAllowFileAccess(true)
        settings.setAllowFileAccessFromFileURLs(false)
        settings.setAllowUniversalAccessFromFileURLs(false)
        settings.setAppCacheEnabled(true)
        // 32 MiB, which is 33,554,432 bytes.
        settings.setAppCacheMaxSize((1024 * 1024 * 32).toLong())
        settings.setAppCachePath(applicationContext.cacheDir.absolutePath)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        // Runs after the general settings so that, in the board flavor, its file-access and
        // app-cache values replace the ones set just above.
        applyKdsBoardWebSettingsCompat()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true)
        } else {
            CookieManager.getInstance().setAcceptCookie(true)
        }
        webview.setWebChromeClient(object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                handleGeolocationPermission(origin, callback)
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                handleWebPermissionRequest(request)
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                // Compares by identity, so cancelling an older request cannot clear a newer one
                // stored after it.
                if (pendingPermissionRequest === request) {
                    pendingPermissionRequest = null
                }
                super.onPermissionRequestCanceled(request)
            }

            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                val message = cm.message()
                // Only messages with this prefix reach addLog, which does nothing unless a
                // subclass overrides it; every message still goes to logcat.
                if (message.startsWith("valririo tts webview")) {
                    addLog("H5 TTS日志：$message -- line ${cm.lineNumber()}")
                }
                Log.d("互动屏 222", "$message -- From line ${cm.lineNumber()} of ${cm.sourceId()}")
                // Returning true marks the message as handled, so WebView does not log it again.
                return true
            }

            override fun onReachedMaxAppCacheSize(
                spaceNeeded: Long,
                totalUsedQuota: Long,
                quotaUpdater: WebStorage.QuotaUpdater
            ) {
                // Grants twice the space asked for, so a request for 5 MB sets the quota to 10 MB.
                quotaUpdater.updateQuota(spaceNeeded * 2)
            }
        })
        webview.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                println("url...$url")
                // The default result lets the WebView load the link itself instead of handing it
                // to another app.
                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Refreshes the reported URL after each load; doUpdateVisitedHistory below also
                // catches history changes that do not trigger a full page load.
                reportKdsBoardCrashContext(url)
                loading_rl.visibility = View.GONE
                // Hands off to the open hook, because inside this anonymous client a bare
                // onPageFinished would call the client's own method.
                this@ShowScreenActivityPie.onPageFinished()
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                reportKdsBoardCrashContext(url)
            }
        })
        // Chosen once here: online means every load skips the cache, offline means only cached
        // content is shown. A configuration change does not rerun this choice.
        if (isInternetAvailable(this)) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE)
        } else {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ONLY)
        }
        // Runs before loadUrl so the dialog can appear while the page is loading; in other flavors
        // it returns at once.
        requestKdsStartupPermissions()
        webview.loadUrl(url)
    }

    /**
     * Empty hook that runs after each page finishes loading and the loading overlay has been
     * hidden.
     */
    open fun onPageFinished(){

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_H5_PERMISSIONS) {
            // Cleared before resolving so a follow-up request from the page is not blocked. Both
            // pending kinds are settled from the one result, because each re-checks the actual
            // permission state instead of reading grantResults.
            requestingH5Permissions = false
            resolvePendingWebPermissionRequest()
            resolvePendingGeolocationPermission()
        }
    }

    override fun onResume() {
        super.onResume()

        if (this::webview.isInitialized) {
            webview.onResume()
        }
    }

    override fun onPause() {
        if (this::webview.isInitialized) {
            webview.onPause()
        }
        super.onPause()
    }

    /**
     * Stops loading and detaches both clients before removing the view from its parent and
     * destroying it, so no callback reaches this activity after it is torn down.
     */
    override fun onDestroy() {
        if (this::webview.isInitialized) {
            webview.stopLoading()

            webview.setWebChromeClient(null)
            webview.setWebViewClient(WebViewClient())

            val parent = webview.getParent()
            if (parent is ViewGroup) {
                parent.removeView(webview)
            }
            webview.removeAllViews()
            webview.destroy()
        }
        // Cleared on every destroy, whatever applyTvKdsBoardKeepScreenOn set earlier.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        super.onDestroy()
    }


    fun onTitleLeftClick(view: View?) {
        go2Next()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Returns without calling super, so the Activity's default back handling never runs
            // for this key.
            KeyEvent.KEYCODE_BACK ->
                return false

        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * 方向变化导致URL不同时才重新加载
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // The URL comes from the intent extra when there is one, so it stays the same and nothing
        // reloads. Without the extra, turning portrait to landscape swaps portrait_url for
        // landscape_url and reloads the page.
        super.onConfigurationChanged(newConfig)
        val oldUrl = url
        updateUrl()
        if (url != oldUrl) {
            applyTvKdsBoardKeepScreenOn()
            applyKdsBoardWebViewCompat(url)
            applyKdsBoardWebSettingsCompat()
            requestKdsStartupPermissions()
            webview.loadUrl(url)
        }
    }

    /**
     * Sets or clears the flag explicitly, so calling this again after a configuration change
     * always leaves the window matching the flavor check.
     */
    private fun applyTvKdsBoardKeepScreenOn() {
        if (isTvKdsBoardFlavor()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun requestKdsStartupPermissions() {
        if (!isTvKdsBoardFlavor()) {
            return
        }
        requestMissingRuntimePermissions(TV_KDS_BOARD_STARTUP_PERMISSIONS)
    }

    /**
     * Only turns features off, so it is effective only when called after the settings in onCreate.
     */
    private fun applyKdsBoardWebSettingsCompat() {
        if (!isTvKdsBoardFlavor()) {
            return
        }
        settings.setAllowFileAccess(false)
        settings.setAllowFileAccessFromFileURLs(false)
        settings.setAllowUniversalAccessFromFileURLs(false)
        settings.setAppCacheEnabled(false)
    }

    /**
     * The board flavor forces software rendering; otherwise a software layer left from before is
     * reset to LAYER_TYPE_NONE, and any other layer type stays as it is.
     */
    private fun applyKdsBoardWebViewCompat(currentUrl: String) {
        if (isTvKdsBoardFlavor()) {
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            reportKdsBoardCrashContext(currentUrl)
        } else if (webview.getLayerType() == View.LAYER_TYPE_SOFTWARE) {
            webview.setLayerType(View.LAYER_TYPE_NONE, null)
        }
    }

    /**
     * Attaches device, WebView and page details to later crash reports. It runs on startup, on URL
     * change, on every page finish and on every history update, and each call overwrites the
     * earlier values under the same keys.
     */
    private fun reportKdsBoardCrashContext(currentUrl: String) {
        if (!isTvKdsBoardFlavor()) {
            return
        }

        val webViewPackage = getWebViewPackageInfo()
        putBuglyUserData("h5_scene", "tVKdsBoard")
        putBuglyUserData("h5_url", currentUrl)
        putBuglyUserData("app_flavor", "tVBrand")
        putBuglyUserData("app_package", packageName)
        putBuglyUserData("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
        putBuglyUserData("android_api", "${Build.VERSION.SDK_INT} (${Build.VERSION.RELEASE})")
        putBuglyUserData("webview_pkg", webViewPackage?.packageName ?: "unknown")
        putBuglyUserData("webview_ver", webViewPackage?.versionName ?: "unknown")
        putBuglyUserData(
            "webview_layer",
            if (webview.getLayerType() == View.LAYER_TYPE_SOFTWARE) "software" else "default"
        )
    }

    /**
     * Below API 26 there is no call that returns the WebView provider package, so the crash report
     * records "unknown" for both package fields.
     */
    private fun getWebViewPackageInfo(): PackageInfo? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WebView.getCurrentWebViewPackage()
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun putBuglyUserData(key: String, value: String?) {
        // Null becomes an empty string, and a 350-character URL is stored as its first 200
        // characters.
        CrashReport.putUserData(this, key, value.orEmpty().take(BUGLY_USER_DATA_VALUE_MAX_LENGTH))
    }

    /**
     * Flow: deny outside the board flavor or when no camera or microphone resource was asked for;
     * grant at once if the runtime permissions are already held; otherwise park the request and
     * ask the system.
     */
    private fun handleWebPermissionRequest(request: PermissionRequest) {
        if (!isTvKdsBoardFlavor()) {
            request.deny()
            return
        }

        val resources = request.resources
        val grantableResources = getGrantableWebResources(resources)
        if (grantableResources.isEmpty()) {
            request.deny()
            return
        }

        if (hasPermissionsForWebResources(grantableResources)) {
            request.grant(grantableResources)
            return
        }

        // Only one request is kept, so an earlier one still waiting is denied rather than left
        // unanswered.
        pendingPermissionRequest?.deny()
        pendingPermissionRequest = request
        // If another dialog is already open, no new one starts, but the request stays parked and
        // is settled when that dialog's result arrives.
        requestMissingRuntimePermissions(getRequiredPermissionsForWebResources(grantableResources))
    }

    private fun resolvePendingWebPermissionRequest() {
        val request = pendingPermissionRequest ?: return
        pendingPermissionRequest = null
        val grantableResources = getGrantableWebResources(request.resources)
        // Grants only the camera and microphone resources; other resources the page asked for are
        // left out of the grant.
        if (grantableResources.isNotEmpty() && hasPermissionsForWebResources(grantableResources)) {
            request.grant(grantableResources)
        } else {
            request.deny()
        }
    }

    private fun handleGeolocationPermission(
        origin: String,
        callback: GeolocationPermissions.Callback
    ) {
        if (!isTvKdsBoardFlavor()) {
            // The last argument false means WebView does not remember the answer, so the page is
            // prompted through this path again next time.
            callback.invoke(origin, false, false)
            return
        }

        if (hasLocationPermission()) {
            callback.invoke(origin, true, false)
            return
        }

        pendingGeolocationOrigin = origin
        pendingGeolocationCallback = callback
        requestMissingRuntimePermissions(TV_KDS_BOARD_LOCATION_PERMISSIONS)
    }

    private fun resolvePendingGeolocationPermission() {
        // Returns without doing anything unless both the origin and the callback are set.
        val origin = pendingGeolocationOrigin ?: return
        val callback = pendingGeolocationCallback ?: return
        pendingGeolocationOrigin = null
        pendingGeolocationCallback = null
        callback.invoke(
            origin,
            isTvKdsBoardFlavor() && hasLocationPermission(),
            false
        )
    }

    /**
     * Keeps only video and audio capture; for example [VIDEO_CAPTURE, PROTECTED_MEDIA_ID] becomes
     * [VIDEO_CAPTURE]. Outside the board flavor it returns an empty array.
     */
    private fun getGrantableWebResources(resources: Array<out String>): Array<String> {
        if (!isTvKdsBoardFlavor()) {
            return emptyArray()
        }
        return resources.filter {
            it == PermissionRequest.RESOURCE_VIDEO_CAPTURE ||
                    it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
        }.toTypedArray()
    }

    /**
     * Maps resources to Android permissions one to one: video capture needs CAMERA, audio capture
     * needs RECORD_AUDIO.
     */
    private fun getRequiredPermissionsForWebResources(resources: Array<String>): Array<String> {
        val permissions = mutableListOf<String>()
        if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            permissions.add(Manifest.permission.CAMERA)
        }
        if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            permissions.add(Manifest.permission.RECORD_AUDIO)
        }
        return permissions.toTypedArray()
    }

    private fun hasPermissionsForWebResources(resources: Array<String>): Boolean {
        // An empty resource array maps to no permissions, so this returns true; callers check for
        // emptiness first.
        return getRequiredPermissionsForWebResources(resources).all { hasRuntimePermission(it) }
    }

    private fun hasLocationPermission(): Boolean {
        // Either precision is enough for the page's location prompt to be allowed.
        return hasRuntimePermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
                hasRuntimePermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    private fun hasRuntimePermission(permission: String): Boolean {
        // Below API 23 permissions are granted at install time, so every check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestMissingRuntimePermissions(permissions: Array<String>) {
        // Below API 23 there is no runtime dialog to show, and while one is already open a second
        // request is dropped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || requestingH5Permissions) {
            return
        }

        // Asks only for what is not yet granted; when nothing is missing no dialog opens and the
        // in-flight flag stays false.
        val missingPermissions = permissions.filterNot { hasRuntimePermission(it) }
        if (missingPermissions.isNotEmpty()) {
            requestingH5Permissions = true
            requestPermissions(
                missingPermissions.toTypedArray(),
                REQUEST_H5_PERMISSIONS
            )
        }
    }

    private fun isTvKdsBoardFlavor(): Boolean {
        // Both operands are fixed literals, so the result is the same on every call in a build,
        // and every flavor branch above follows it.
        return "tVBrand".equals("tVKdsBoard", ignoreCase = true)
    }

    private fun updateUrl() {
        val intentUrl = intent.getStringExtra("URL")
        // The intent extra wins over orientation. With no extra and an orientation that is neither
        // landscape nor portrait, url keeps its previous value.
        if (intentUrl != null) {
            url = intentUrl
        } else if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            println("ORIENTATION_LANDSCAPE")
            url = getResources().getString(R.string.landscape_url)
        } else if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            println("ORIENTATION_PORTRAIT")
            url = getResources().getString(R.string.portrait_url)
        }
    }

    private fun isInternetAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network: Network = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(network) ?: return false
            // Checks only the transport type of the active network, not whether it actually
            // reaches the internet, so a connected Wi-Fi with no upstream still counts as online.
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } else {
            // Before API 23 the deprecated network info is used, and only mobile, Wi-Fi and
            // Ethernet count.
            val networkInfo = cm.activeNetworkInfo
            return networkInfo != null &&
                    (networkInfo.type == ConnectivityManager.TYPE_MOBILE ||
                    networkInfo.type == ConnectivityManager.TYPE_WIFI ||
                    networkInfo.type == ConnectivityManager.TYPE_ETHERNET)
        }
    }

    /**
     * Empty here, so onTitleLeftClick has no effect unless this class is changed.
     */
    private fun go2Next() {}
    /**
     * Empty hook; onConsoleMessage passes prefixed page log lines here for subclasses to record.
     */
    open fun addLog(log: String) {}
}
