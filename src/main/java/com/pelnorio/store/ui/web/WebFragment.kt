/*
 * Hosts the app's main WebView. It resolves the start URL against Session, injects scripts from
 * assets after each page, and turns tagged console messages from the base site into theme and
 * session updates. After onPageFinished injects lib.js plus the activity's script, the page is
 * asked to call JavaScriptInterface.setVisible, which shows the WebView and broadcasts a theme
 * update. Until then the view stays hidden behind the progress bar. File uploads keep a pending
 * ValueCallback through onShowFileChooser, the camera permission result and onActivityResult.
 * Downloads wait in downloadFile while storage permission is requested, and navigation decisions
 * go to a BaseWebActivity host.
 */
package com.pelnorio.store.ui.web

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelnorio.store.BaseWebActivity
import com.pelnorio.store.KEY_CLOSEABLE
import com.pelnorio.store.R
import com.pelnorio.store.models.Session
import com.pelnorio.store.models.Theme
import com.pelnorio.store.models.WebData
import com.pelnorio.store.utils.ConnectivityReceiver
import com.pelnorio.store.utils.Constants
import com.pelnorio.store.utils.CookieHelper
import com.pelnorio.store.utils.IOnBackPressed
import com.pelnorio.store.utils.Utils
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Argument key for the page to open; both fragments in this package read it in onCreateView.
 */
const val KEY_URL = "url"
/**
 * The two permission codes are matched in onRequestPermissionsResult and REQUEST_SELECT_FILE in
 * onActivityResult, so all three must stay distinct.
 */
const val REQUEST_PERMISSION_DOWNLOAD = 101
const val REQUEST_PERMISSION_UPLOAD = 102
const val REQUEST_SELECT_FILE = 100

open class WebFragment : Fragment(), IOnBackPressed {
    private var mWebView: WebView? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Pending WebView upload callback, kept between onShowFileChooser, the camera permission
     * result and onActivityResult, which answers and clears it.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Set by createImageFile with a "file:" prefix and read back in onActivityResult when the
     * chooser returns no data.
     */
    private var cameraPhotoFilePath: String? = null
    private lateinit var progressBar: ProgressBar
    /**
     * Holds a download's parameters while storage permission is being requested.
     */
    data class DownLoadFile(val url: String, val mimeType: String, val userAgent: String, val  contentDisposition: String)
    private var downloadFile: DownLoadFile? = null
    /**
     * One retry per loadUrl for main-frame errors, used in onReceivedError below.
     */
    private var retriedTimes: Int = 0
    /**
     * Scoped to this fragment by viewModels(), so it survives configuration changes of this
     * fragment.
     */
    protected val mWebViewModel: WebViewModel by viewModels()
    /**
     * Set by the network broadcast and consumed in onResume.
     */
    private var refreshNeeded = false

    private val messageReceiverNetworkConnected: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshNeeded = true
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_web, container, false)
        mWebView = view.findViewById(R.id.webView)
        progressBar = view.findViewById(R.id.progressBar)

        // Needs progressBar to be found first; it tints the spinner with
        // Theme.navigationBarTextColor.
        applyTheme()

        configWebView()

        mSwipeRefreshLayout = view.findViewById(R.id.swiperefresh)
        mSwipeRefreshLayout!!.setOnRefreshListener {
            mSwipeRefreshLayout!!.isRefreshing = false
            reload()
        }

        // Runs before loadUrl so that scriptName is set before the first onPageFinished reads it.
        applyJS()

        val url = arguments?.getString(KEY_URL) ?: ""
        var uri: Uri
        // An empty argument opens baseUri and homePage joined as text, so a homePage of "/home"
        // needs its leading slash. "/orders", which has no host, keeps baseUri's scheme and host
        // and replaces the path. A full URL is used as it is.
        if (TextUtils.isEmpty(url)) {
            uri = Uri.parse(Session.baseUri.toString() + Session.homePage)
            loadUrl(uri.toString())
        } else {
            uri = Uri.parse(url)
            if (uri.host.isNullOrEmpty()) {
                uri = Session.baseUri!!.buildUpon().path(url).build()
            }
            mWebViewModel.uri = uri
            loadUrl(uri.toString())
        }

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so network broadcasts reach the fragment
        // for its whole life, not just its view's.
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(
                messageReceiverNetworkConnected,
                IntentFilter(Constants.MESSAGE_NETWORK_CONNECTED)
            )
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager
            .getInstance(requireContext())
            .unregisterReceiver(messageReceiverNetworkConnected)
    }

    /**
     * Reload web page if network has come back
     */
    override fun onResume() {
        super.onResume()

        if (refreshNeeded) {
            refreshNeeded = false
            mWebView?.reload()
        }
    }

    open fun applyJS() {
        // Example: an activity class named HomeActivity gives "Home", then "home", so scriptName
        // is "home.js". Every "Activity" in the name is removed.
        val name = requireActivity().javaClass.simpleName.replace("Activity", "").lowercase()
        mWebViewModel.scriptName = "${name}.js"
    }

    private fun applyTheme() {
        progressBar.indeterminateTintList =
            ColorStateList.valueOf(Theme.navigationBarTextColor)
    }

    internal fun configWebView() {
        val settings = mWebView!!.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.useWideViewPort = false

        mWebView!!.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                progressBar.visibility = View.VISIBLE
                mWebView?.visibility = View.INVISIBLE
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                return handleUri(uri)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val uri = request.url
                return handleUri(uri)
            }

            private fun handleUri(uri: Uri): Boolean {
                // A move to /acceptterms.page from another page is loaded by the WebView without
                // asking the activity or updating the view model.
                if (mWebView!!.originalUrl != uri.toString() && uri.path == "/acceptterms.page") {
                    return false
                }

                // A null originalUrl means nothing has loaded yet, so the first navigation's URI
                // is recorded.
                if (mWebView!!.originalUrl == null) {
                    mWebViewModel.uri = uri
                }

                val host = uri.host
                val path = uri.path
                Log.i("handleUri", "Uri = $uri, host = $host, path = $path")

                // The activity's answer goes back to the WebView: true cancels the load and false
                // lets the WebView load it. With any other host the WebView loads everything.
                return when (val activity = activity) {
                    is BaseWebActivity -> activity.handleUri(uri, mWebView!!, mWebViewModel)
                    else -> false
                }
            }

            override fun onPageFinished(webView: WebView, url: String) {
                CookieHelper.pullCookie(url)

                // Stops when the fragment is detached, since requireContext below would throw.
                if (context == null || mWebViewModel == null) return

                // Without a scriptName nothing further runs here, so the title update and the
                // activity's onPageFinished are skipped as well.
                if (mWebViewModel.scriptName != null) {
                    val script = Utils.stringFromAsset(requireContext(), mWebViewModel.scriptName!!)
                    // Only a non-empty asset is injected. Otherwise invokeJavaScriptCode, and with
                    // it the setVisible request, does not run for this page.
                    if (!TextUtils.isEmpty(script)) {
                        //Inject the code into the webview so that JavaScript can call Android code
                        val libScript = Utils.stringFromAsset(requireContext(), "lib.js")
                        // lib.js comes first in one string, so it runs before the activity script
                        // in a single evaluation.
                        invokeJavaScriptCode("$libScript$script")
                    }

                    val activity = activity

                    // The page title is copied to the activity only while the network is reported
                    // available.
                    if (ConnectivityReceiver.isNetworkAvailable(requireContext())) {
                        requireActivity().title = mWebView!!.title
                    }

                    if (activity is BaseWebActivity) {
                        activity.onPageFinished(url, mWebView!!, mWebViewModel)
                    }
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only a main-frame failure that comes with an error object triggers the single
                // retry; loadUrl resets the counter for the next navigation.
                if (request != null && request.isForMainFrame && error != null && retriedTimes == 0) {
                    reload()
                    retriedTimes = 1
                }
            }
        }

        mWebView!!.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                val message = consoleMessage.message()
                Log.d("WebViewLogs", message)

                // Both checks are needed: the "${store:" prefix marks a tagged line, and
                // isPageFromBaseUri ignores such lines from pages on another host or scheme.
                // Example: "${store:token}:abc" from the base site sets Session.token to "abc".
                if (WebData.isWebData(message) && isPageFromBaseUri()) {
                    val webData = WebData(message)

                    if (webData.isStyle()) {
                        // Repaints only when a non-null JSON payload was applied.
                        // loadColorFromWebData also saves it to theme.json, then the broadcast and
                        // applyTheme update the views.
                        if (Theme.loadColorFromWebData(webData.getPayloadAsJSON())) {
                            notifyUpdateTheme()
                            applyTheme()
                        }
                    } else if (webData.isUserName()) {
                        Session.userName = webData.payload
                    } else if (webData.isMenu()) {
                        // The menu payload is broadcast unparsed under the extra "VALUE".
                        val intent = Intent(Constants.MESSAGE_MENU)
                        intent.putExtra("VALUE", webData.payload)
                        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent)
                    } else if (webData.isToken()) {
                        Session.token = webData.payload
                    } else if (webData.isSignUpEmail()) {
                        Session.signUpEmail = webData.payload
                    } else if (webData.isSignUpPassword()) {
                        Session.signUpPassword = webData.payload
                    }
                }
                // Returns true for every message, marking it as handled by this client.
                return true
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A previous request that is still pending is answered with null first, so it does
                // not stay open when a new one replaces it.
                if (uploadMessage != null) {
                    uploadMessage?.onReceiveValue(null)
                    uploadMessage = null
                }

                uploadMessage = filePathCallback

                // Without camera permission the request is started and true is returned. The
                // chooser then opens from onRequestPermissionsResult (REQUEST_PERMISSION_UPLOAD),
                // with uploadMessage still pending.
                return if (requestPermissionCameraUpload()) {
                    true
                } else {
                    showImageSelectOptions(true)
                }
            }
        }

        //expose Java class(=JavaScriptInterface) to JavaScript and the object name is CallToAnAndroidFunction
        mWebView!!.addJavascriptInterface(JavaScriptInterface(), "CallToAnAndroidFunction")

        // The content length passed to the listener is ignored.
        mWebView!!.setDownloadListener(DownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            setupDownload(url, mimetype, userAgent, contentDisposition)
        })
    }

    /**
     * Example: a page on the same host in different letter case matches, but the same host over
     * http against an https base does not. Ports and paths are not compared. A null page URL,
     * baseUri or host gives false.
     */
    private fun isPageFromBaseUri(): Boolean {
        val pageUri = mWebView?.url?.let { Uri.parse(it) } ?: return false
        val baseUri = Session.baseUri ?: return false
        val pageHost = pageUri.host ?: return false
        return pageHost.equals(baseUri.host, ignoreCase = true) &&
            pageUri.scheme.equals(baseUri.scheme, ignoreCase = true)
    }

    private fun showImageSelectOptions(allowCameraPermission: Boolean): Boolean {
        var takePictureIntent: Intent? = null
        // With camera allowed, a capture intent that writes to a new temp file is offered beside
        // the picker. If the file cannot be created, the capture intent is dropped.
        if (allowCameraPermission) {
            takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (takePictureIntent.resolveActivity(requireActivity().packageManager) != null) {
                // Create the File where the photo should go
                var photoFile: File? = null
                try {
                    photoFile = createImageFile()
                } catch (e: IOException) {
                }
                takePictureIntent.putExtra("PhotoPath", cameraPhotoFilePath)
                when {
                    photoFile != null -> {
                        // getUriForFile needs this authority to match a FileProvider declared for
                        // the app, and the file to sit in a folder that provider shares; otherwise
                        // it throws.
                        val uri: Uri = FileProvider.getUriForFile(
                            requireContext(),
                            "com.pelnorio.customer.VantageStrata.fileprovider",
                            photoFile
                        )
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    }
                    else -> takePictureIntent = null
                }
            }
        }
        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentSelectionIntent.type = "image/*"
        val intentArray: Array<Intent?>? = when {
            takePictureIntent != null -> arrayOf(takePictureIntent)
            else -> null
        }
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
        if (intentArray != null) {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
        }
        // REQUEST_SELECT_FILE is matched in onActivityResult.
        return try {
            // Returns true once the chooser starts. If no activity can handle it, the pending
            // callback is dropped and false is returned, which onShowFileChooser passes back to
            // the WebView.
            startActivityForResult(chooserIntent, REQUEST_SELECT_FILE)
            true
        } catch (e: ActivityNotFoundException) {
            uploadMessage = null
            false
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The timestamp only prefixes the name; createTempFile adds a unique part and the ".jpg"
        // suffix in the app's external pictures folder.
        @SuppressLint("SimpleDateFormat") val timeStamp: String =
            SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir: File =
            requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        val imageFile = File.createTempFile(imageFileName, ".jpg", storageDir)
        // The "file:" prefix makes Uri.parse in onActivityResult give a file URI for the captured
        // photo.
        cameraPhotoFilePath = "file:" + imageFile.absolutePath
        return imageFile
    }

    private fun setupDownload(
        url: String,
        mimeType: String,
        userAgent: String,
        contentDisposition: String
    ) {
        // When permission is denied, the download is kept in downloadFile and started from
        // onRequestPermissionsResult (REQUEST_PERMISSION_DOWNLOAD) once granted. Only the latest
        // such download is kept.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_DENIED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_PERMISSION_DOWNLOAD
            )
            downloadFile = DownLoadFile(url, mimeType, userAgent, contentDisposition)
        } else {
            downloadFile(url, mimeType, userAgent, contentDisposition)
        }
    }

    /**
     * Returns true when a request was started, so the caller waits for onRequestPermissionsResult.
     * Returns false when the camera permission is already granted.
     */
    private fun requestPermissionCameraUpload(): Boolean {
        val permissions = arrayOf(
            Manifest.permission.CAMERA
        )

        if (!hasPermissions(permissions)) {
            requestPermissions(permissions, REQUEST_PERMISSION_UPLOAD)
            return true
        }

        return false
    }

    private fun hasPermissions(permissions: Array<String>): Boolean {
        // Without a context the loop is skipped and true is returned; an empty array also gives
        // true.
        if (context != null) {
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(
                        requireContext(),
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_PERMISSION_DOWNLOAD) {
            // The stored download starts only when WRITE_EXTERNAL_STORAGE appears as granted in
            // the result; a denial leaves it unstarted.
            for ((index, permission) in permissions.withIndex()) {
                val grantResult = grantResults[index]
                if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE &&
                    grantResult == PackageManager.PERMISSION_GRANTED
                ) {
                    downloadFile?.let {
                        downloadFile(it.url, it.mimeType, it.userAgent, it.contentDisposition)
                    }
                }
            }
        }

        if (requestCode == REQUEST_PERMISSION_UPLOAD) {
            // none on an empty array is true, so a result that lists no grants also counts as
            // granted and opens the chooser with the camera.
            val allGranted = grantResults.none { it != PackageManager.PERMISSION_GRANTED }
            if (allGranted) {
                showImageSelectOptions(true)
            } else {
                Toast.makeText(
                    requireContext(), R.string.allow_camera_upload_permission_message,
                    Toast.LENGTH_LONG
                ).show()
                // On denial the chooser still opens with the picker only, so the pending upload
                // can still complete through onActivityResult.
                showImageSelectOptions(false)
            }
        }
    }

    private fun downloadFile(
        url: String,
        mimeType: String,
        userAgent: String,
        contentDisposition: String
    ) {
        val request = DownloadManager.Request(Uri.parse(url))
        request.setMimeType(mimeType)
        // The WebView's cookies for this URL and its user agent go on the request, so
        // DownloadManager sends the same cookies and user agent as the WebView would.
        val cookies = CookieManager.getInstance().getCookie(url)
        request.addRequestHeader("cookie", cookies)
        request.addRequestHeader("User-Agent", userAgent)
        request.setDescription("Downloading File...")
        // guessFileName gets the same inputs both times, so the title and the saved file name
        // match.
        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType))
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            URLUtil.guessFileName(url, contentDisposition, mimeType)
        )
        val dm = requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        dm.enqueue(request)
        Toast.makeText(context, "Downloading File", Toast.LENGTH_LONG).show()
    }

    /**
     * Exposed to page JavaScript. Its methods run on a WebView background thread, so setVisible
     * posts to the UI thread before touching views.
     */
    inner class JavaScriptInterface {
        // Called from the page once the injected scripts have run.
        @JavascriptInterface
        fun setVisible() {
            requireActivity()
                .runOnUiThread { onJavascriptLoaded() }
        }
    }

    private fun invokeJavaScriptCode(script: String?) {
        if (script != null) {
            // Passing null drops the script's result.
            mWebView!!.evaluateJavascript(script, null)
        }
        //Ask the page to call back so that the WebView is shown.
        mWebView!!.loadUrl("javascript: window.CallToAnAndroidFunction.setVisible()")
    }

    /**
     * Starts a fresh navigation: hides the WebView until setVisible, records the URI and resets
     * the retry counter.
     */
    fun loadUrl(url: String) {
        mWebView!!.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE
        mWebViewModel.uri = Uri.parse(url)
        retriedTimes = 0
        mWebView!!.loadUrl(url)
    }

    /**
     * Leaves retriedTimes unchanged, so a reload started by onReceivedError does not earn another
     * retry.
     */
    fun reload() {
        mWebView!!.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE
        mWebView!!.reload()
    }

    /**
     * This function will be called when the javascript file finished execution.
     */
    open fun onJavascriptLoaded() {
        // Reverses the hiding done in onPageStarted, loadUrl and reload.
        mWebView!!.visibility = View.VISIBLE
        progressBar.visibility = View.INVISIBLE
        notifyUpdateTheme()
    }

    /**
     * Broadcasts MESSAGE_THEME with this fragment's isCloseable value under KEY_CLOSEABLE; it is
     * called after each script run and after a style update.
     */
    open fun notifyUpdateTheme() {
        val intent = Intent(Constants.MESSAGE_THEME)
        intent.putExtra(KEY_CLOSEABLE, isCloseable())
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Handles only the chooser result; every branch ends with uploadMessage cleared.
        if (requestCode == REQUEST_SELECT_FILE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // RESULT_OK with no pending callback returns early, since there is nothing to
                    // answer.
                    if (uploadMessage == null) return
                    var results: Array<Uri>? = null
                    // Check that the response is a good one
                    if (intent == null || intent.data == null) {
                        // If there is not data, then we may have taken a photo
                        if (cameraPhotoFilePath != null) {
                            results = arrayOf(Uri.parse(cameraPhotoFilePath))
                        }
                    } else {
                        results = WebChromeClient.FileChooserParams.parseResult(
                            resultCode,
                            intent
                        )
                    }
                    // An OK result with neither data nor a photo path answers null.
                    uploadMessage?.onReceiveValue(results)
                }
                else -> uploadMessage?.onReceiveValue(null)
            }

            uploadMessage = null
        }
    }

    @Suppress("unused")
    private fun clearUploadMessage() {
        if (uploadMessage != null) {
            uploadMessage?.onReceiveValue(null)
            uploadMessage = null
        }
    }

    /**
     * Returns true only when the WebView had history and went back one page.
     */
    override fun onBackPressed(): Boolean {
        return if (mWebView!!.canGoBack()) {
            mWebView!!.goBack()
            true
        } else {
            false
        }
    }

    /**
     * Sent with the theme broadcast in notifyUpdateTheme; subclasses override it to report a
     * closeable screen.
     */
    open fun isCloseable(): Boolean {
        return false
    }
}
