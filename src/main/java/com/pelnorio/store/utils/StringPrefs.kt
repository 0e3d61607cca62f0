/*
 * Property delegate over one string preference: reading falls back to defValue when the key is
 * missing or stored as null, and each assignment is written back with apply.
 */
package com.pelnorio.store.utils

import android.content.SharedPreferences
import kotlin.reflect.KProperty

class StringPrefs(private val name: String, private val defValue: String, private val prefs: SharedPreferences) {
    operator fun getValue(thisRef: Any, property: KProperty<*>): String =
        prefs.getString(name, defValue) ?: defValue

    operator fun setValue(thisRef: Any, property: KProperty<*>, value: String) =
        prefs.edit().putString(name, value).apply()
}
