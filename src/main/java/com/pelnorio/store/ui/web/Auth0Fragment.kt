/*
 * Shows a login page in a WebView and watches its navigations for the target named by the page
 * URL's redirect_uri parameter. onCreateView stores that target, run through
 * toStringByTrimmingQuery, in the shared companion field callback, then loads the page. When a
 * navigation matches it, handleUri marks the fragment as finishing and keeps the full URI in
 * callbackUri. When a page then finishes and the host is an Auth0Activity, that page's path
 * becomes Session.homePage and the kept URI is handed to the activity. Cookies go through
 * CookieHelper: loaded at view creation, pushed before each loadUrl and pulled after each page.
 */
package com.pelnorio.store.ui.web

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelnorio.store.Auth0Activity
import com.pelnorio.store.R
import com.pelnorio.store.extensions.toStringByTrimmingQuery
import com.pelnorio.store.models.Session
import com.pelnorio.store.utils.Constants
import com.pelnorio.store.utils.CookieHelper
import com.pelnorio.store.utils.IOnBackPressed

open class Auth0Fragment : Fragment(), IOnBackPressed {
    private lateinit var progressBar: ProgressBar
    private var mWebView: WebView? = null
    protected var mWebViewModel: WebViewModel? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Set by handleUri when a navigation matches callback; onPageFinished checks it before
     * starting the login hand-off.
     */
    private var finishing: Boolean = false
    /**
     * Main-frame error retries used for the current load: loadUrl resets it to 0, and
     * onReceivedError allows one reload while it is 0.
     */
    private var retriedTimes: Int = 0
    /**
     * Set by the network broadcast and consumed in onResume, so the reload waits until the
     * fragment is resumed.
     */
    private var refreshNeeded: Boolean = false

    /**
     * Companion fields are shared by every instance of this class and outlive the fragment's view.
     */
    companion object {
        var callback: String? = null
        var callbackUri: Uri? = null
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        mWebViewModel = ViewModelProviders.of(this).get(WebViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_web, container, false)

        mWebView = root.findViewById(R.id.webView)
        progressBar = root.findViewById(R.id.progressBar)
        configWebView()

        mSwipeRefreshLayout = root.findViewById(R.id.swiperefresh)
        mSwipeRefreshLayout!!.setOnRefreshListener {
            mSwipeRefreshLayout!!.isRefreshing = false
            reload()
        }
        // Called before loadUrl below, so it runs ahead of the first pushCookie.
        CookieHelper.load()
        val url = arguments?.getString(KEY_URL) ?: ""
        if (!url.isNullOrEmpty()) {
            val uri = Uri.parse(url)
            val callbackUri = Uri.parse(uri.getQueryParameter("redirect_uri"))
            // handleUri compares each navigation with this after the same toStringByTrimmingQuery
            // conversion.
            callback = callbackUri.toStringByTrimmingQuery()
            mWebViewModel!!.uri = uri
            loadUrl(uri.toString())
        }
        return root
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // fragment rather than its view.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(messageReceiverNetworkConnected,
                IntentFilter(Constants.MESSAGE_NETWORK_CONNECTED))
    }
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(messageReceiverNetworkConnected)
    }
    override fun onResume() {
        super.onResume()
        if (refreshNeeded) {
            refreshNeeded = false
            mWebView?.reload()
        }
    }
    private val messageReceiverNetworkConnected: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshNeeded = true
        }
    }

    internal fun configWebView() {
        val settings = mWebView!!.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.useWideViewPort = false

        mWebView!!.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
                mWebView?.visibility = View.INVISIBLE
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                return handleUri(uri)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                return handleUri(uri)
            }

            private fun handleUri(uri: Uri): Boolean {
                // Always returns false, so the WebView loads every URL itself, including the
                // callback, and onPageFinished then sees it.
                if(uri.toStringByTrimmingQuery() == callback) {
                    finishing = true
                    callbackUri = uri
                }
                return false
            }
            override fun onPageFinished(view: WebView, url: String) {
                CookieHelper.pullCookie(url)
                progressBar.visibility = View.INVISIBLE
                mWebView?.visibility = View.VISIBLE

                val activity = activity
                if (activity is Auth0Activity) {
                    activity.onPageFinished(url, mWebView!!, mWebViewModel!!)
                    if (finishing) {
                        Log.d("FINISHED", "url: " + url)
                        // A null or root path becomes "/home". A finished URL with path "/" stores
                        // "/home"; one with "/orders" stores "/orders".
                        var path = Uri.parse(url)?.path ?: "/"
                        if (path == "/") path = "/home"
                        Session.homePage = path
                        Log.d("homePage", "url: ${Session.homePage}")

                        callbackUri?.let {
                            activity.onLoginWithAuth0(it)
                        }
                    }
                }
            }

            override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures that come with an error object trigger the single
                // retry; subresource failures are ignored.
                if (request != null && request.isForMainFrame && error != null && retriedTimes == 0) {
                    reload()
                    retriedTimes = 1
                }
            }
        }
    }
    /**
     * Starts a fresh navigation: records the URI in the view model and gives this load its own
     * single retry.
     */
    fun loadUrl(url: String) {
        Log.d("Auth0Fragment", "load.url: " + url)
        CookieHelper.pushCookie(url)
        mWebView!!.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE
        mWebViewModel!!.uri = Uri.parse(url)
        retriedTimes = 0
        mWebView!!.loadUrl(url)
    }
    /**
     * Unlike loadUrl, it leaves retriedTimes alone, so a reload started by onReceivedError does
     * not earn another retry.
     */
    fun reload() {
        mWebView!!.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE
        mWebView!!.reload()
    }
    /**
     * Returns true only when the WebView had history and went back one page.
     */
    override fun onBackPressed(): Boolean {
        if (mWebView!!.canGoBack()) {
            mWebView!!.goBack()
            return true
        }
        return false
    }

    /**
     * Always false here; subclasses may override it.
     */
    open fun isCloseable(): Boolean {
        return false
    }
}
