/*
 * Base for screens that show web pages. Subclasses supply onPageFinished and a one-argument
 * handleUri, which the three-argument handleUri calls only for links to another address on the
 * session's host. pushActivity opens the activity named by a string through reflection. A local
 * theme broadcast, registered from onCreate to onDestroy, reapplies applyTheme with its closeable
 * flag.
 */
package com.pelnorio.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnorio.store.models.Session
import com.pelnorio.store.ui.web.WebViewModel
import com.pelnorio.store.utils.Constants

/**
 * Extra read from MESSAGE_THEME broadcasts; a missing extra counts as false.
 */
const val KEY_CLOSEABLE = "closeable"

abstract class BaseWebActivity : BaseActivity() {

    /**
     * Looks for a public constructor taking a double and exactly this activity's runtime class,
     * then builds it with 0 and this. Any failure is printed and gives null.
     */
    fun objectOfClass(className: String): Any? {
        try {
            val cls = Class.forName(className)
            val ct = cls.getConstructor(Double::class.java, javaClass)
            return ct.newInstance(0, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    abstract fun onPageFinished(url: String, webView: WebView, webViewModel: WebViewModel)
    abstract fun handleUri(uri: Uri): Boolean

    fun handleUri(uri: Uri, webView: WebView, webViewModel: WebViewModel): Boolean {
        if (uri.toString() != webViewModel.uri!!.toString() &&
            uri.host == Session.baseUri!!.host) {
            return handleUri(uri)
        }
        Log.i("tag", "Unhandled Uri =$uri")
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = ""
        // A pushed screen gets the close icon, and the task root gets the menu icon.
        applyTheme(!isTaskRoot)
        LocalBroadcastManager.getInstance(this).registerReceiver(
            messageReceiverTheme,
            IntentFilter(Constants.MESSAGE_THEME)
        )
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiverTheme)
        super.onDestroy()
    }

    /**
     * The property initialiser runs at construction, so the receiver exists before onCreate
     * registers it.
     */
    private val messageReceiverTheme: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val isCloseable = intent.getBooleanExtra(KEY_CLOSEABLE, false)
            applyTheme(isCloseable)
        }
    }

    protected fun pushActivity(name: String, uri: Uri): Boolean {
        Log.i("tag", "push Activity = $name, uri = $uri")
        var cls: Class<*>
        try {
            // For example, "Info" resolves to com.pelnorio.store.InfoActivity. Unknown names fall
            // back to WebActivity, and the method always returns true.
            cls = Class.forName("com.pelnorio.store." + name + "Activity")
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            cls = WebActivity::class.java
        }

        val intent = Intent(this, cls)
        // Uses the same "url" extra key that Auth0Activity reads.
        intent.putExtra("url", uri.toString())
        startActivity(intent)
        return true
    }
}
