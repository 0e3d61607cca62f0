package com.pelnorio.store.extensions

import android.net.Uri
import java.net.URL
import okhttp3.HttpUrl

/**
 * Scheme, host and any explicit port, the form Session.baseUri and sites.json hold.
 */
fun URL.baseUrl(): String = "$protocol://$host" + if (port != -1) ":$port" else ""

/**
 * Scheme, host and the port when it is not the scheme's default.
 */
fun HttpUrl.baseUrl(): String =
    "$scheme://$host" + if (port != HttpUrl.defaultPort(scheme)) ":$port" else ""

fun Uri.toStringByTrimmingQuery(): String = buildUpon().clearQuery().build().toString()
