/*
 * Keeps an in-memory map from URL to cookie string. The map is saved as a JSON object in private
 * preferences and mirrored into the WebView CookieManager. Loading runs the first time the object
 * is used: it reads the saved map and passes every entry to CookieManager. pullCookie copies the
 * WebView's cookies for a URL into the map, and pushCookie copies them back. setCookie changes
 * memory only, so save must run for the map to persist.
 */
package com.pelnorio.store.utils

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.webkit.CookieManager
import com.pelnorio.store.App
import java.net.HttpCookie
import java.net.URI
import org.json.JSONException
import org.json.JSONObject

object CookieHelper {
    private const val sharedPrefsName: String = "MyVariables"
    private const val mapKey: String = "map"

    /**
     * Keys are URLs exactly as passed in. Values are cookie strings in the form CookieManager
     * returns them.
     */
    private val cookies: HashMap<String, String> = HashMap()

    init {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        load()
    }

    fun load() {
        println("CookieHelper: loading")
        // If App.appContext is null, sp is null and the method loads nothing, without an error.
        val context = App.appContext
        val sp = context?.getSharedPreferences(
            sharedPrefsName,
            Context.MODE_PRIVATE
        )

        try {
            val cm: CookieManager = CookieManager.getInstance()

            // A missing key yields an empty object, so the first run loads nothing. A malformed
            // saved string throws JSONException; it is caught and leaves any entries already
            // loaded.
            val json = sp?.getString(mapKey, JSONObject().toString())?.let { JSONObject(it) }

            json?.keys()?.forEach {
                val v = json.getString(it)
                cookies[it] = v
                cm.setCookie(it, v)
            }

            logCookies()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun save() {
        logCookies()
        val context = App.appContext
        val sp = context?.getSharedPreferences(
            sharedPrefsName,
            Context.MODE_PRIVATE
        )

        sp?.let {
            val json = JSONObject(
                cookies.toMap()
            ).toString()
            // The whole map replaces the saved JSON, so entries removed from memory also disappear
            // from storage.
            sp.edit().remove(mapKey).putString(mapKey, json).apply()
        }
    }

    fun setCookie(url: String, cookie: String) {
        cookies[url] = cookie
    }

    /**
     * An unknown URL gives an empty string, which pushCookie treats as nothing to push.
     */
    fun getCookie(url: String): String {
        return cookies[url] ?: ""
    }

    /**
     * This clears memory and WebView cookies but not the saved preference. A later load brings
     * back the old map unless save runs first.
     */
    fun clearCookies() {
        this.cookies.clear()

        val cookieManager =
            CookieManager.getInstance()
        cookieManager.removeAllCookies { value ->
            Log.d(
                "CookieHelper",
                "Cookie removed: $value"
            )
        }
    }

    fun pullCookie(url: String) {
        // A null from CookieManager becomes an empty string, and the final setCookie then
        // overwrites any stored value for this URL with it.
        val cookie = CookieManager.getInstance().getCookie(url) ?: ""
        Log.d(
            "cvt",
            "url = $url"
        )

        //------ setCookie for all cookies
        CookieManager.getInstance().getCookie(url)?.also { cookie ->
            val uri = URI(url)
            // HttpCookie.parse reads a Set-Cookie header: the first entry must hold "=", and the
            // rest count as its attributes, so this gives one cookie at most.
            val parsed = try { HttpCookie.parse(cookie) } catch (e: IllegalArgumentException) { emptyList() }
            for (c in parsed) {
                setCookie(uri.toString(), c.toString())
            }
        }
        // Stored last, under the same key, so the map keeps every cookie of the url.
        setCookie(url, cookie)
    }

    /**
     * This pushes only what the map holds for the exact same URL string.
     */
    fun pushCookie(url: String) {
        val cookie = getCookie(url)
        if (!TextUtils.isEmpty(cookie)) {
            Log.d("CookieHelper", "found: $url")
            CookieManager.getInstance().setCookie(url, cookie)
        }
    }

    fun logCookies() {
        for ((key, _) in this.cookies.entries) {
            println("cookies: $key")
        }
    }

}
