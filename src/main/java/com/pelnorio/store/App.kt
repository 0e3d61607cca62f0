package com.pelnorio.store

import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager
import androidx.multidex.MultiDexApplication
import com.pelnorio.store.utils.CookieHelper

class App : MultiDexApplication() {

    companion object {

        /**
         * Application context, set when the application is created.
         */
        var appContext: Context? = null
            private set

        /**
         * Shared preferences of the app, created on first use.
         */
        val sharedPreferences: SharedPreferences by lazy {
            // appContext!! throws if this is read before onCreate has set appContext.
            appContext!!.getSharedPreferences("APP", Context.MODE_PRIVATE)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // This must run before anything reads sharedPreferences.
        appContext = applicationContext
        CookieManager.getInstance().setAcceptCookie(true)
        // Touch the helper so it is initialized at startup
        CookieHelper
    }
}
