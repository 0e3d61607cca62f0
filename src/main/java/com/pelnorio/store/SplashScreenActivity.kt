/*
 * Shows a splash screen tinted with the theme's navigation bar color while remote config is
 * fetched and activated. It then opens MainActivity when a base URL is known and LoginActivity
 * otherwise, and finishes itself.
 */
package com.pelnorio.store

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.pelnorio.store.models.Session
import com.pelnorio.store.models.Theme
import com.pelnorio.store.utils.RemoteConfigHelper

class SplashScreenActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        applyTheme()

        RemoteConfigHelper.fetchAndActivate {
            // checkBaseUrl starts an activity, so the work is moved onto the UI thread in case the
            // fetch callback arrives on another thread.
            runOnUiThread {
                checkBaseUrl()
            }
        }
    }

    private fun applyTheme() {
        val contentView = findViewById<ViewGroup>(android.R.id.content)
        contentView.getChildAt(0).setBackgroundColor(Theme.navigationBarBackgroundColor)
    }

    fun checkBaseUrl() {
        val configUrl = RemoteConfigHelper.getBaseUrl()
        // A null config value leaves any base URL already held in Session unchanged.
        if (configUrl != null) Session.baseUri = configUrl
        val intent = Intent(this,
            if (Session.baseUri != null) MainActivity::class.java else LoginActivity::class.java)
        // Together, these flags start a new task and clear the old one, so Back cannot return to
        // the splash screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
        finish()
    }
}
