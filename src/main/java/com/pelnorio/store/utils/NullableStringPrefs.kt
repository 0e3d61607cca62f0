/*
 * Property delegate for a nullable String in SharedPreferences. A missing key yields defValue, and
 * putString with null removes the key.
 */
package com.pelnorio.store.utils

import android.content.SharedPreferences
import kotlin.reflect.KProperty

class NullableStringPrefs(
    private val name: String, private val defValue: String?,
    private val prefs: SharedPreferences
) {
    operator fun getValue(thisRef: Any, property: KProperty<*>): String? =
        prefs.getString(name, defValue)

    operator fun setValue(thisRef: Any, property: KProperty<*>, value: String?) =
        prefs.edit().putString(name, value).apply()

}
