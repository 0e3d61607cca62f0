package com.pelnorio.store.models

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.webkit.CookieManager
import com.pelnorio.store.App
import com.pelnorio.store.R
import com.pelnorio.store.utils.CookieHelper
import com.pelnorio.store.utils.WebViewCookieHandler
import com.pelnorio.store.utils.boolean
import com.pelnorio.store.utils.nullableString
import okhttp3.CacheControl
import okhttp3.Callback
import okhttp3.ConnectionSpec
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

const val SESSION_PREFERENCE_FOR_SITE_NAME = "store_for_site_session"
const val SESSION_PREFERENCE_SITE_NAME = "SITE_NAME"
const val SESSION_PREFERENCE_LOGO_URL = "logo_url"
const val SESSION_PREFERENCE_NAME = "store_session"
const val SESSION_PREFERENCE_BASE_URL_NAME = "base_url_name"
const val SESSION_PREFERENCE_BASE_URL = "BASE_URL"
const val SESSION_PREFERENCE_FIRST_NAME = "first_name"
const val SESSION_PREFERENCE_LAST_NAME = "last_name"
const val SESSION_PREFERENCE_STORE_COOKIE = "store_cookie"

object Session {
    var context: Context? = null
    var userName: String? = null
    private val client: OkHttpClient

    private val logging: HttpLoggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.HEADERS
        // Keep session cookies out of the logs
        redactHeader("Cookie")
        redactHeader("Set-Cookie")
    }
    var isSSO: Boolean = true

    init {
        client = OkHttpClient.Builder()
            .addInterceptor(logging)
            .cache(null) // No response cache
            .cookieJar(WebViewCookieHandler())
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
            .build()
    }

    // Auth0
    var isLoggedInAuth0: Boolean by App.sharedPreferences.boolean("isLoggedInAuth0", false)
    var firstName: String? by App.sharedPreferences.nullableString(SESSION_PREFERENCE_FIRST_NAME, null)
    var lastName: String? by App.sharedPreferences.nullableString(SESSION_PREFERENCE_LAST_NAME, null)

    var token: String = ""
    var signUpEmail: String = ""
    var signUpPassword: String = ""
    var homePage: String = "/home"

    /**
     *      getBaseUri::: Get the saved Base URL from shared preferences
     *
     *  The <base_url_name> preference file contains the <BASE_URL> key which is
     *  mapped to the current Session's active store.
     */
    var baseUri: Uri?
        get() = getBaseUrl()
        set(value) {
            // Clear the stored cookies
            CookieHelper.clearCookies()
            saveBaseUrl(value?.toString() ?: "")
        }

    var siteName: String? by App.sharedPreferences.nullableString(SESSION_PREFERENCE_SITE_NAME, null)
    var logoUrl: String? by App.sharedPreferences.nullableString(SESSION_PREFERENCE_LOGO_URL, null)

    /**
     * Get the default display name of the logged in user
     *
     * @return users name
     */
    fun getDisplayName(): String? {
        return if (!android.text.TextUtils.isEmpty(firstName) && !android.text.TextUtils.isEmpty(lastName)) {
            "$firstName $lastName"
        } else if (!android.text.TextUtils.isEmpty(userName)) {
            userName
        } else {
            null
        }
    }

    /**
     * Checks if the user is logged in or not.
     *
     * @return true user is logged in
     */
    fun isLoggedIn(): Boolean {
        return isLoggedInAuth0 || android.text.TextUtils.isEmpty(userName) == false
    }

    /**
     *      saveStringPreferenceForSite::: Set a String preference value for the current domain
     *
     *  The value is stored under <key> in the <store_for_site_session> preference file;
     *  an empty value removes the key.
     */
    private fun saveStringPreferenceForSite(key: String, value: String?) {
        val sp = context?.getSharedPreferences(
            SESSION_PREFERENCE_FOR_SITE_NAME, Context.MODE_PRIVATE)
        val nullableEditor = sp?.edit()

        if (android.text.TextUtils.isEmpty(value)) {
            nullableEditor?.remove(key)
        } else {
            nullableEditor?.putString(key, value)
        }
        nullableEditor?.apply()
    }

    /**
     *      getStringPreferenceForSite::: Get a String preference value for the current domain
     *
     *  The value is read from <key> in the <store_for_site_session> preference file.
     */
    private fun getStringPreferenceForSite(key: String): String? {
        val sp = context?.getSharedPreferences(
            SESSION_PREFERENCE_FOR_SITE_NAME, Context.MODE_PRIVATE)
        return sp?.getString(key, null)
    }

    /**
     *      saveStringPreference::: Set a String preference value
     */
    private fun saveStringPreference(key: String, value: String?) {
        val sp = context?.getSharedPreferences(
            SESSION_PREFERENCE_NAME, Context.MODE_PRIVATE)
        val nullableEditor = sp?.edit()

        if (android.text.TextUtils.isEmpty(value)) {
            nullableEditor?.remove(key)
        } else {
            nullableEditor?.putString(key, value)
        }
        nullableEditor?.apply()
    }

    /**
     *      getStringPreference::: Get a String preference value
     */
    private fun getStringPreference(key: String): String? {
        val sp = context?.getSharedPreferences(
            SESSION_PREFERENCE_NAME, Context.MODE_PRIVATE)
        return sp?.getString(key, null)
    }

    /**
     *      getBaseUrl::: Get the saved Base URL from shared preferences
     *
     *  The <base_url_name> preference file contains the <BASE_URL> key which is
     *  mapped to the current Session's active store.
     */
    private fun getBaseUrl(): Uri? {
        val sp = context?.getSharedPreferences(
            SESSION_PREFERENCE_BASE_URL_NAME, Context.MODE_PRIVATE)
        val baseUrlString = sp?.getString(SESSION_PREFERENCE_BASE_URL, null)
        return if (!android.text.TextUtils.isEmpty(baseUrlString)) {
            Uri.parse(baseUrlString)
        } else null
    }

    /**
     *      saveBaseUrl::: Save the given Base URL in shared preferences
     *
     *  The <url> is stored under the <BASE_URL> key of the <base_url_name>
     *  preference file; an empty url removes the key.
     */
    private fun saveBaseUrl(url: String) {
        val sp = context?.getSharedPreferences(
            SESSION_PREFERENCE_BASE_URL_NAME, Context.MODE_PRIVATE)
        val nullableEditor = sp?.edit()

        if (android.text.TextUtils.isEmpty(url)) {
            nullableEditor?.remove(SESSION_PREFERENCE_BASE_URL)
        } else {
            nullableEditor?.putString(SESSION_PREFERENCE_BASE_URL, url)
        }
        nullableEditor?.apply()
    }

    /**
     *      clearSession::: Remove the saved session preferences & userName
     */
    fun clearSession() {
        val preferences = context?.getSharedPreferences(SESSION_PREFERENCE_NAME, Context.MODE_PRIVATE)
        preferences!!.edit().clear().apply()
        userName = null
    }

    /**
     *      baseUriWithPath::: Append a URI path to a new base URI
     */
    private fun baseUriWithPath(path: String): Uri {
        return Uri.parse(baseUri.toString())
            .buildUpon()
            .path(path)
            .build()
    }

    /**
     *      requestBuilderForEndpoint::: Get a new HTTP request builder for the given endpoint
     */
    private fun requestBuilderForEndpoint(endpoint: String): Request.Builder {
        return Request.Builder()
            .url(baseUriWithPath(endpoint).toString())
    }

    fun getAndroidVersion(): String {
        var androidVersion = ""
        try {
            androidVersion = Build.VERSION.RELEASE.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return androidVersion
    }

    private fun userAgentHeader(): String? {
        try {
            if(context != null)
                if(context!!.packageManager != null){
                val pInfo = context!!.packageManager
                    .getPackageInfo(context!!.packageName, 0)

                return String.format(
                        "%s/%s.%s (Android %s sdk %s, %s)",
                        context!!.getString(R.string.app_name),
                        pInfo.versionName,
                        pInfo.versionCode.toString(),
                        getAndroidVersion(),
                        Build.VERSION.SDK_INT.toString(),
                        Build.MODEL
                )
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     *      signin:::  Sign a user into the store API
     */
    fun signin (username: String, password: String, callback: Callback) {
        if (!this.isSSO) {
            return signinOld(username, password, callback)
        }

        val formBody = okhttp3.FormBody.Builder()
                .add("username", username)
                .add("password", password)
                .add("type", "account")
                .build()
        val request = requestBuilderForEndpoint("/login/authenticate.ajax")
                .post(formBody)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
        val userAgent = userAgentHeader()
        if (userAgent != null) {
            request.addHeader("User-Agent", userAgent)
        }
        val call = client.newCall(request.build())
        call.enqueue(callback)
    }

    /**
     *      signinOld:::  Sign a user into the store API
     */
    fun signinOld(username: String, password: String, callback: Callback) {
        val formBody = okhttp3.FormBody.Builder()
                .add("j_username", username)
                .add("j_password", password)
                .add("spring_security_remember_me", "true")
                .add("_spring_security_remember_me", "on")
                .add("operator", "false")
                .add("spring-security-redirect", homePage)
                .add("_csrf", token)
                .build()
        val request = requestBuilderForEndpoint("j_web_application_check")
                .post(formBody)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
        val userAgent = userAgentHeader()
        if (userAgent != null) {
            request.addHeader("User-Agent", userAgent)
        }
        val call = client.newCall(request.build())
        call.enqueue(callback)
    }

    /**
     *      logout:::  logout from the store API
     */
    fun logout(callback: Callback) {
        isLoggedInAuth0 = false
        val formBody = okhttp3.FormBody.Builder()
                .add("_csrf", token)
                .build()
        val request = requestBuilderForEndpoint("j_web_application_logout")
                .post(formBody)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
        val userAgent = userAgentHeader()
        if (userAgent != null) {
            request.addHeader("User-Agent", userAgent)
        }
        val call = client.newCall(request.build())
        call.enqueue(callback)
        CookieHelper.clearCookies()
    }

    /**
     *      forgotPassword:::  forgot password action
     */
    fun forgotPassword(username: String, callback: Callback) {
        val formBody = okhttp3.FormBody.Builder()
                .add("username", username)
                .add("operator", "false")
                .add("_csrf", token)
                .build()
        val request = Request.Builder()
                .url(baseUri!!.buildUpon().appendPath("password").appendPath("forgotten.page").toString())
                .post(formBody)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
        val userAgent = userAgentHeader()
        if (userAgent != null) {
            request.addHeader("User-Agent", userAgent)
        }
        val call = client.newCall(request.build())
        call.enqueue(callback)
    }

    /**
     *      checkIfValidBaseUrl::: Does a HTTP(s) request to check to see if the Base URL
     *      is valid
     */
    fun checkIfValidBaseUrl(urlString: String, callback: Callback) {
        val baseUrl = Uri.parse(urlString).buildUpon().path("store").build()
        val request = Request.Builder()
                .url(baseUrl.toString())
        val userAgent = userAgentHeader()
        if (userAgent != null) {
            request.addHeader("User-Agent", userAgent)
        }
        val call = client.newCall(request.build())
        call.enqueue(callback)
    }

    /**
     *      loadSignIn:::  Load the sign in page from the network with a client that has no cookie jar
     */
    fun loadSignIn(callback: Callback) {
        val request = Request.Builder()
                .url(baseUri!!.buildUpon().path("/").toString())
        request.cacheControl(CacheControl.FORCE_NETWORK)
        val userAgent = userAgentHeader()
        if (userAgent != null) {
            request.addHeader("User-Agent", userAgent)
        }

        OkHttpClient.Builder()
                .addInterceptor(logging)
                .cache(null) // No response cache
                .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
                .build()
                .newCall(request.build())
                .enqueue(callback)
    }

    fun parseNameFromCookies(url: HttpUrl) {
        val cookieStr = CookieManager.getInstance().getCookie(url.toString())

        val cookies = cookieStr?.split(";".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
        val okCookies = ArrayList<Cookie>()
        if (cookies != null) {
            for (cookie in cookies) {
                // An entry that is no cookie, such as one without "=", is skipped.
                Cookie.parse(url, cookie)?.let { okCookies.add(it) }
            }
        }
        for (cookie in okCookies) {
            when (cookie.name) {
                "given_name" -> {
                    firstName = cookie.value
                    userName = firstName
                }

                "family_name" -> lastName = cookie.value
            }
        }
    }
}
