/*
 * Property delegate that reads an Int from SharedPreferences under a fixed key, returns the
 * default when the key is absent, and writes through apply.
 */
package com.pelnorio.store.utils

import android.content.SharedPreferences
import kotlin.reflect.KProperty

class IntPrefs(
  private val name: String,
  private val defValue: Int,
  private val prefs: SharedPreferences

) {
    operator fun getValue(thisRef: Any, property: KProperty<*>): Int =
            prefs.getInt(name, defValue)

    operator fun setValue(thisRef: Any, property: KProperty<*>, value: Int) =
            prefs.edit().putInt(name, value).apply()

}
