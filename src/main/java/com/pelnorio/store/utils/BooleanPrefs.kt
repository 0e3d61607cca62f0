/*
 * Property delegate that reads a Boolean from SharedPreferences under a fixed key, returns the
 * default when the key is absent, and writes changes asynchronously through apply.
 */
package com.pelnorio.store.utils

import android.content.SharedPreferences
import kotlin.reflect.KProperty

class BooleanPrefs(
    private val name: String,
    private val defValue: Boolean,
    private val prefs: SharedPreferences
) {
    operator fun getValue(thisRef: Any, property: KProperty<*>): Boolean =
        prefs.getBoolean(name, defValue)

    operator fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) =
        prefs.edit().putBoolean(name, value).apply()

}
