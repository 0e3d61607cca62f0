/*
 * Hosts a web login fragment for the address in the "url" extra. When login completes through
 * onLoginWithAuth0, it copies cookies for that address and for the callback into CookieHelper,
 * saves them and finishes with RESULT_OK. The callback stays in the companion's callbackUri for
 * code to read after this activity has closed.
 */
package com.pelnorio.store

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.webkit.WebView
import com.pelnorio.store.ui.web.Auth0Fragment
import com.pelnorio.store.ui.web.WebFragment
import com.pelnorio.store.ui.web.WebViewModel
import com.pelnorio.store.utils.CookieHelper

class Auth0Activity : BaseActivity() {

    companion object {
        /**
         * Static, so the value outlives the finished activity and holds the last successful
         * callback until it is overwritten.
         */
        var callbackUri: Uri? = null
        var url: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth0)

        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        url = intent.getStringExtra("url")
        Log.d("url", "url: $url")
        val auth0Fragment = Auth0Fragment()
        // A missing or empty address leaves the fragment with no arguments.
        if (!TextUtils.isEmpty(url)) {
            val bundle = Bundle()
            bundle.putString("url", url)
            auth0Fragment.arguments = bundle
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, auth0Fragment, "TAG")
            .commit()

        applyTheme(true)
    }

    fun onLoginWithAuth0(uri: Uri) {
        url?.let { CookieHelper.pullCookie(it) }
        CookieHelper.pullCookie(uri.toString())
        CookieHelper.save()
        // Set before finishing, so it is in place when the caller gets the result.
        callbackUri = uri
        finishWithResultCode(Activity.RESULT_OK)
    }

    private fun finishWithResultCode(resultCode: Int) {
        if (!isFinishing) {
            setResult(resultCode)
            finish()
        }
    }

    fun onPageFinished(url: String, webView: WebView, webViewModel: WebViewModel) {
        val title = webView.title
        // A page without a title clears it.
        setTitle(title ?: "")
    }

    fun currentFragment(): WebFragment? {
        return supportFragmentManager.findFragmentByTag("TAG") as WebFragment?
    }

    /**
     * Closing with the up button sets no result, so the caller gets the default RESULT_CANCELED.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
