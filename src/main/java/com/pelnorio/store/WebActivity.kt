/*
 * Abstract host that shows a toolbar with an up button and puts a WebFragment into
 * fragment_container. The intent's "url" extra is passed to the fragment as an argument. Up simply
 * finishes the activity, and the page-finished hook does nothing here.
 */
package com.pelnorio.store

import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.pelnorio.store.ui.web.WebFragment
import com.pelnorio.store.ui.web.WebViewModel

abstract class WebActivity : BaseWebActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val url = intent.getStringExtra("url")
        val fragment = WebFragment()
        // When the extra is null or empty, the fragment gets no arguments at all.
        if (!TextUtils.isEmpty(url)) {
            val arguments = Bundle()
            arguments.putString("url", url)
            fragment.setArguments(arguments)
        }

        // The tag "TAG" is what currentFragment looks up. Because commit is asynchronous, the
        // lookup can return null until the transaction runs.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, "TAG").commit()
    }

    fun currentFragment(): WebFragment? {
        return supportFragmentManager.findFragmentByTag("TAG") as WebFragment?
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onPageFinished(url: String, webView: WebView, webViewModel: WebViewModel) { }
}
