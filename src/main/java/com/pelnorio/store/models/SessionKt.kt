@file:JvmName("SessionKt")

package com.pelnorio.store.models

const val SESSION_PREFERENCE_FOR_SITE_NAME = "store_for_site_session"
const val SESSION_PREFERENCE_SITE_NAME = "SITE_NAME"
const val SESSION_PREFERENCE_LOGO_URL = "logo_url"
const val SESSION_PREFERENCE_NAME = "store_session"
const val SESSION_PREFERENCE_BASE_URL_NAME = "base_url_name"
const val SESSION_PREFERENCE_BASE_URL = "BASE_URL"
const val SESSION_PREFERENCE_FIRST_NAME = "first_name"
const val SESSION_PREFERENCE_LAST_NAME = "last_name"
const val SESSION_PREFERENCE_STORE_COOKIE = "store_cookie"
