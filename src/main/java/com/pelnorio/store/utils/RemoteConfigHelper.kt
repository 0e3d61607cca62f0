/*
 * Wraps Firebase Remote Config to supply the base URL, the list of selectable sites and the
 * minimum-version alert values, with AppConfig values as in-app defaults. fetchAndActivate must
 * run first. It stores the instance, sets a one-hour minimum fetch interval and the defaults, and
 * calls back when the fetch completes, whether or not it succeeded. Until then, getString reads
 * DEFAULTS directly; afterwards it reads the active Remote Config values.
 */
package com.pelnorio.store.utils

import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.pelnorio.store.config.AppConfig
import com.pelnorio.store.models.Site
import org.json.JSONArray
import org.json.JSONException

object RemoteConfigHelper {

    private const val TAG = "[RemoteConfigHelper]"

    /**
     * This stays null until fetchAndActivate runs, and getString uses that null to choose between
     * remote values and DEFAULTS.
     */
    private var remoteConfig: FirebaseRemoteConfig? = null

    private const val BASE_URL: String = "base_url"
    private const val AVAILABLE_SITES: String = "available_sites"
    private const val MINIMUM_VERSION: String = "minimum_version"
    private const val MINIMUM_ALERT_TITLE: String = "minimum_alert_title"
    private const val MINIMUM_ALERT_MESSAGE: String = "minimum_alert_message"

    private val appConfig: AppConfig = AppConfig.appConfig

    /**
     * These values are registered with Remote Config as defaults, and getString falls back to them
     * before initialisation.
     */
    private val DEFAULTS = hashMapOf<String, Any>(
        BASE_URL to appConfig.baseUrl,
        AVAILABLE_SITES to appConfig.availableSites,
        MINIMUM_VERSION to appConfig.MINIMUM_VERSION,
        MINIMUM_ALERT_TITLE to appConfig.MINIMUM_ALERT_TITLE,
        MINIMUM_ALERT_MESSAGE to appConfig.MINIMUM_ALERT_MESSAGE
    )

    /**
     * This repeats the setup in fetchAndActivate but returns the instance at once, without storing
     * it or waiting for the fetch.
     */
    private fun getFirebaseRemoteConfig(): FirebaseRemoteConfig {
        val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = 3600
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(DEFAULTS)

        remoteConfig.fetchAndActivate().addOnCompleteListener {
        }

        return remoteConfig
    }

    fun fetchAndActivate(callback: () -> Unit) {
        remoteConfig = Firebase.remoteConfig

        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = 3600
        }

        remoteConfig?.let {
            it.setConfigSettingsAsync(configSettings)

            it.setDefaultsAsync(DEFAULTS)

            // The callback fires on both success and failure, so callers cannot tell whether fresh
            // values were activated.
            it.fetchAndActivate().addOnCompleteListener {
                callback()
            }

        }
    }

    fun getString(key: String): String {
        remoteConfig?.getString(key)?.let {
            return it
        }

        // Remote Config's getString returns a non-null value (empty when a key has none), so this
        // line runs only before fetchAndActivate. A key absent from DEFAULTS, or a non-String
        // default, makes the cast throw.
        return DEFAULTS[key] as String
    }

    fun getBaseUrl(): Uri? {
        val baseUrl = getString(BASE_URL)
        Log.d(TAG, "base url: $baseUrl")

        // An empty value gives null rather than an empty Uri.
        return if (TextUtils.isEmpty(baseUrl)) null else Uri.parse(baseUrl)
    }

    fun getAvailableSites(): ArrayList<Site> {
        val siteList = arrayListOf<Site>()

        try {
            val availableSites = getString(AVAILABLE_SITES)
            if (!TextUtils.isEmpty(availableSites)) {
                Log.d(TAG, "sites: $availableSites")

                // Expects a JSON array of objects, each with string fields name and url; for
                // example, [{"name":"A","url":"u"}] yields one Site. Any parse error stops reading
                // and keeps the sites already added.
                val sites = JSONArray(availableSites)
                for (i in (0 until sites.length())) {
                    val site = sites.getJSONObject(i)
                    val name = site.getString("name")
                    val url = site.getString("url")

                    siteList.add(Site(name, url))
                }
            }
        } catch (e: JSONException) {
            Log.d(TAG, "error: $e")
        }

        return siteList
    }
}
