package com.pelnorio.store.config

import com.pelnorio.store.App
import com.pelnorio.store.utils.Utils

/**
 * Static configuration for this application.  All configurable values that don't need to be
 * adjusted on the fly should be placed here.
 */

sealed class AppConfig (
    val baseUrl: String,
    val availableSites: String
) {
    /**
     * These values sit in the base class, so every configuration object shares them.
     */
    val statusBarBackgroundColor: String? = "#0F0708"
    val navigationBarTextColor: String? = "#0F0708"
    val navigationBarBackgroundColor: String? = "#CCCCCC"
    val menuColor: String? = "#F6931E"
    val menuItemColor: String? = "#FFFFFF"
    val menuHeaderColor: String? = "#FFFFFF"
    val menuBackgroundColor: String? = "#FFFFFF"
    val shouldAutoAuthenticate: Boolean = true

    // Minimum Version details.
    val MINIMUM_VERSION = ""
    val MINIMUM_ALERT_TITLE: String = "Obsolete App"
    val MINIMUM_ALERT_MESSAGE: String = "Your app is out of date. Download the latest update for a better experience and latest features."

    companion object {
        /**
         * Selects the configuration the app uses. Changing targets means changing only this
         * reference.
         */
        val appConfig: AppConfig = Taylr
    }

    object ClarityTenant : AppConfig("https://tenant.sandbox.example", "")

    // Sites are read from the bundled asset; any failure yields an empty list string.
    object Taylr : AppConfig("", try {
        /**
         * If the app context is not yet set when Taylr is first used, the !! throws, and the catch
         * turns that into an empty string too.
         */
        Utils.stringFromAsset(App.appContext!!, "sites.json") ?: ""
    } catch (exception: Exception) {
        ""
    })

    object Default : AppConfig("", "")
}
