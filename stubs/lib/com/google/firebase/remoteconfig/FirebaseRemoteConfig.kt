/*
 * Stand-in for Firebase Remote Config (Firebase is not served here, and its service can't be
 * reached). The fetch completes at once. Its values are the system properties named
 * "remote_config.<key>" (so a start can set base_url); every other key answers the app's defaults.
 */
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, Any>()
    private val activated = HashMap<String, String>()

    /** The fetch interval means nothing here: every fetch completes at once. */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Task(null)

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        this.defaults.clear()
        this.defaults.putAll(defaults)
        return Task(null)
    }

    /**
     * The task's result tells whether fetched values were activated.
     */
    fun fetchAndActivate(): Task<Boolean> {
        activated.clear()
        System.getProperties().stringPropertyNames()
            .filter { it.startsWith(PROPERTY_PREFIX) }
            .forEach { activated[it.removePrefix(PROPERTY_PREFIX)] = System.getProperty(it) }
        return Task(activated.isNotEmpty())
    }

    fun getString(key: String): String = activated[key] ?: defaults[key]?.toString() ?: ""

    companion object {
        private const val PROPERTY_PREFIX = "remote_config."
        private val defaultInstance by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = defaultInstance
    }
}

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 43200

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}
