/*
 * Property delegate that reads a Long from SharedPreferences under a fixed key, returns the
 * default when the key is absent, and writes through apply.
 */
package com.pelnorio.store.utils

import android.content.SharedPreferences
import kotlin.reflect.KProperty

class LongPrefs(
        private val name: String,
        private val defValue: Long,
        private val prefs: SharedPreferences
)  {
    operator fun getValue(thisRef: Any, property: KProperty<*>): Long =
            prefs.getLong(name, defValue)

    operator fun setValue(thisRef: Any, property: KProperty<*>, value: Long) =
            prefs.edit().putLong(name, value).apply()

}
