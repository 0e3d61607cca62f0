/*
 * Holds the app's current theme colours as ints, starting from AppConfig strings and overriding
 * them from a "style" object in stored or page-supplied JSON. On first access the property
 * initialisers set the AppConfig defaults. The init block then reads theme.json through
 * loadColorFromLocal and does not write it back. loadColorFromWebData and clearDataForChangeSite
 * both call loadColor with saving on, so the JSON they apply is written to theme.json and becomes
 * the starting point at the next launch. Both bar background colours go through Utils.darkerColor
 * with DARKER_FACTOR on every path that sets them.
 */
package com.pelnorio.store.models

import android.graphics.Color
import android.util.Log

import com.pelnorio.store.config.AppConfig
import com.pelnorio.store.utils.Utils

import org.json.JSONException
import org.json.JSONObject

object Theme {
    private val appConfig = AppConfig.appConfig
    private const val DARKER_FACTOR = 0.8f
    private val fileName = "theme.json"
    private val keyStyle = "style"
    private val keyMenuColor = "menuColor"
    private val keyNavigationBarTextColor = "navigationBarTextColor"
    private val keyNavigationBarBackgroundColor = "navigationBarBackgroundColor"
    private val keyMenuBackgroundColor = "menuBackgroundColor"
    private val keyMenuHeaderColor = "menuHeaderColor"
    private val keyMenuItemColor = "menuItemColor"

    var menuColor: Int = Color.parseColor(appConfig.menuColor)
        private set
    var navigationBarTextColor: Int = Color.parseColor(appConfig.navigationBarTextColor)
        private set
    var navigationBarBackgroundColor: Int = Utils.darkerColor(Color.parseColor(appConfig.navigationBarBackgroundColor), DARKER_FACTOR)
        private set
    var statusBarBackgroundColor: Int = Utils.darkerColor(Color.parseColor(appConfig.statusBarBackgroundColor), DARKER_FACTOR)
        private set
    var menuBackgroundColor = Color.parseColor(appConfig.menuBackgroundColor)
        private set
    var menuHeaderColor = Color.parseColor(appConfig.menuHeaderColor)
        private set
    var menuItemColor = Color.parseColor(appConfig.menuItemColor)
        private set
    /**
     * Kept after the property initialisers: Kotlin runs them in textual order, so stored colours
     * replace the defaults instead of being replaced by them.
     */
    init {
        loadColorFromLocal()
    }

    /**
     * Returns false only for a null object. Any non-null object is applied and saved in full, so
     * it must carry a "style" member or no colour changes.
     */
    fun loadColorFromWebData(jsonObject: JSONObject?): Boolean {
        if (jsonObject == null) {
            return false
        }
        return loadColor(jsonObject, true)
    }

    /**
     * Applies and saves {"style":{}}, so every colour returns to its AppConfig value. theme.json
     * is overwritten, so the previous site's colours do not come back at the next start.
     */
    fun clearDataForChangeSite() {
        val jsonObject = JSONObject()
        jsonObject.put(keyStyle, JSONObject())
        loadColor(jsonObject, true)
    }

    private fun loadColorFromLocal() {
        var jsonObject = JSONObject()
        jsonObject.put(keyStyle, JSONObject())

        // A file that exists but reads as null or empty returns early without calling loadColor,
        // leaving the defaults. Invalid JSON keeps the empty style object, which also resolves
        // every colour to AppConfig.
        if (Utils.fileExists(fileName)) {
            val text = Utils.read(fileName)
            if (text ==  null || text.isEmpty()) {
                return
            }
            try {
                jsonObject = JSONObject(text)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        loadColor(jsonObject)
    }

    private fun loadColor(jsonObject: JSONObject, isSave: Boolean = false): Boolean {
        readJson(jsonObject)
        if (isSave) {
            save(jsonObject)
        }
        return true
    }

    private fun readJson(jsonObject: JSONObject) {
        // Without a "style" object nothing changes, and the colours last set stay in place.
        val jsonObjectStyle = jsonObject.optJSONObject(keyStyle) ?: return
        // Missing keys, and values that Color.parseColor does not accept (it takes "#RRGGBB"),
        // fall back to AppConfig.
        menuColor = Color.parseColor(get(jsonObjectStyle, keyMenuColor, appConfig.menuColor))
        navigationBarTextColor = Color.parseColor(get(jsonObjectStyle, keyNavigationBarTextColor, appConfig.navigationBarTextColor))
        menuBackgroundColor = Color.parseColor(get(jsonObjectStyle, keyMenuBackgroundColor, appConfig.menuBackgroundColor))
        menuHeaderColor = Color.parseColor(get(jsonObjectStyle, keyMenuHeaderColor, appConfig.menuHeaderColor))
        menuItemColor = Color.parseColor(get(jsonObjectStyle, keyMenuItemColor, appConfig.menuItemColor))

        navigationBarBackgroundColor = Utils.darkerColor(Color.parseColor(get(jsonObjectStyle, keyNavigationBarBackgroundColor, appConfig.navigationBarBackgroundColor)), DARKER_FACTOR)
        // The status bar follows the navigation bar colour sent by the web page
        statusBarBackgroundColor = Utils.darkerColor(Color.parseColor(get(jsonObjectStyle, keyNavigationBarBackgroundColor, appConfig.statusBarBackgroundColor)), DARKER_FACTOR)
    }

    /**
     * Write failures are only logged, so the in-memory colours stay applied even when theme.json
     * is not updated.
     */
    private fun save(jsonObject: JSONObject) {
        try {
            Utils.write(fileName, jsonObject.toString())
        } catch (e: Exception) {
            Log.d("cvt", "e = $e")
            e.printStackTrace()
        }

    }

    /**
     * Missing key: getString throws JSONException, and defaultValue is returned. So is it for a
     * value that Color.parseColor does not take.
     */
    private fun get(jsonObject: JSONObject, name: String, defaultValue: String?): String? {
        var result = defaultValue
        try {
            // The also block parses the value only to test it; when parsing throws, the assignment
            // never happens and result keeps defaultValue.
            result = jsonObject.getString(name).also { Color.parseColor(it) }
        } catch (e: JSONException) {
        } catch (e: RuntimeException) {
        }

        return result
    }
}
