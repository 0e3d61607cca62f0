/*
 * Property delegate that reads a Float from SharedPreferences under a fixed key, returns the
 * default when the key is absent, and writes through apply.
 */
package com.pelnorio.store.utils

import android.content.SharedPreferences
import kotlin.reflect.KProperty

class FloatPrefs(
private val name: String,
private val defValue: Float,
private val prefs: SharedPreferences
) {
    operator fun getValue(thisRef: Any, property: KProperty<*>): Float =
            prefs.getFloat(name, defValue)

    operator fun setValue(thisRef: Any, property: KProperty<*>, value: Float) =
            prefs.edit().putFloat(name, value).apply()

}
