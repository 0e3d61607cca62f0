/*
 * Stores the sign-up username, password and unlock settings in one private SharedPreferences file
 * and reads or writes it on every property access. setContext must run first: until then the
 * preferences are null, getters return null or their defaults (false, 18), and writes are dropped.
 * Writes use apply(), so they show in memory at once and reach disk in the background.
 */
package com.pelnorio.store.models

import android.content.Context
import android.content.SharedPreferences

const val SECURE_SESSION_PREFERENCE_NAME = "store_secure_session"
const val SECURE_SESSION_USERNAME = "username"
const val SECURE_SESSION_PASSWORD = "password"
const val SECURE_SESSION_AUTO_BIOMETRIC_LOGIN = "auto_biometric_login"
const val SECURE_SESSION_SECURE_TYPE = "secure_type"

/**
 * Credentials saved at sign-up and how they are unlocked: secureType 16 biometrics, 17 PIN,
 * 18 none. Kept in the app's private preferences, so they outlive a restart.
 */
object SecureSession {
    private var context: Context? = null

    /**
     * The file is looked up on each access rather than cached; the platform returns the same
     * instance for the same name.
     */
    private val preferences: SharedPreferences?
        get() = context?.getSharedPreferences(SECURE_SESSION_PREFERENCE_NAME, Context.MODE_PRIVATE)

    fun setContext(context: Context) {
        this.context = context
    }

    val username: String?
        get() = preferences?.getString(SECURE_SESSION_USERNAME, null)

    val password: String?
        get() = preferences?.getString(SECURE_SESSION_PASSWORD, null)

    var enableAutoBiometricLogin: Boolean
        get() = preferences?.getBoolean(SECURE_SESSION_AUTO_BIOMETRIC_LOGIN, false) ?: false
        set(value) {
            preferences?.edit()?.putBoolean(SECURE_SESSION_AUTO_BIOMETRIC_LOGIN, value)?.apply()
        }

    var secureType: Int
        get() = preferences?.getInt(SECURE_SESSION_SECURE_TYPE, 18) ?: 18
        set(value) {
            preferences?.edit()?.putInt(SECURE_SESSION_SECURE_TYPE, value)?.apply()
        }

    fun saveUsernameAndPassword(username: String, password: String) {
        preferences?.edit()
            ?.putString(SECURE_SESSION_USERNAME, username)
            ?.putString(SECURE_SESSION_PASSWORD, password)
            ?.apply()
    }

    /**
     * Forgets the credentials and the chosen unlock.
     */
    fun clearSession() {
        // clear() also removes the type and the auto flag, so afterwards secureType reads 18 and
        // enableAutoBiometricLogin reads false.
        preferences?.edit()?.clear()?.apply()
    }
}
