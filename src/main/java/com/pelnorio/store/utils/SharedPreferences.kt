/*
 * Extension functions turn a SharedPreferences into property delegates that each read and write
 * one key with a default value. Two Context helpers store and read plain strings in the private
 * preferences file named by PREFS_NAME.
 */
package com.pelnorio.store.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * save and getSavedString both open this file, so a value written by one is read back by the
 * other.
 */
val PREFS_NAME = "DICE_ROLLER"


fun SharedPreferences.string(name: String, defValue: String = "") =
    StringPrefs(name, defValue, this)

fun SharedPreferences.nullableString(name: String, defValue: String? = null) =
    NullableStringPrefs(name, defValue, this)

fun SharedPreferences.int(name: String, defValue: Int = 0) =
    IntPrefs(name, defValue, this)

fun SharedPreferences.long(name: String, defValue: Long = 0) =
    LongPrefs(name, defValue, this)

fun SharedPreferences.float(name: String, defValue: Float = 0f) =
    FloatPrefs(name, defValue, this)

fun SharedPreferences.boolean(name: String, defValue: Boolean = false) =
    BooleanPrefs(name, defValue, this)

fun Context.save(key: String, value: String) {
    val sp: SharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val editor: SharedPreferences.Editor = sp.edit()
    editor.putString(key, value)
    // apply updates the in-memory preferences at once and writes to disk in the background.
    editor.apply()
}

fun Context.getSavedString(key: String): String? {
    val sp: SharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // A key that was never saved yields "" rather than null.
    return sp.getString(key, "")
}
