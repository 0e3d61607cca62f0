/*
 * OkHttp cookie jar backed by the WebView CookieManager, so HTTP clients and WebViews share one
 * cookie store. Each response cookie is stored there and also handed to CookieHelper.setCookie;
 * requests get the cookies parsed back from CookieManager's header string for the URL.
 */
package com.pelnorio.store.utils

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class WebViewCookieHandler : CookieJar {

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        with(CookieManager.getInstance()) {
            val urlString = url.toString()
            cookies.forEach() {
                setCookie(urlString, it.toString())
                CookieHelper.setCookie(urlString, it.toString())
            }
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val cookie = CookieManager.getInstance().getCookie(url.toString())
        val cookies = if (!cookie.isNullOrEmpty()) {
            // dropLastWhile removes the empty piece left by a trailing ";".
            val strings = cookie.split(";".toRegex()).dropLastWhile(String::isEmpty).toTypedArray()
            // getCookie returns a header like "a=1; b=2"; a piece that is no cookie, such as one
            // without "=", is skipped.
            strings.mapNotNull { Cookie.parse(url, it) }
        } else {
            // With no stored cookie the request carries an empty list.
            emptyList()
        }
        return cookies
    }
}
