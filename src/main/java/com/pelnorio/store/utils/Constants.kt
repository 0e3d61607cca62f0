/*
 * Message identifiers, each equal to its own name. They are val, not const, so callers read them
 * through getters on the object instead of inlined literals.
 */
package com.pelnorio.store.utils

object Constants {
    val MESSAGE_THEME: String = "MESSAGE_THEME"
    val MESSAGE_LOGIN: String = "MESSAGE_LOGIN"
    val MESSAGE_LOGOUT: String = "MESSAGE_LOGOUT"
    val MESSAGE_SIGN_UP: String = "MESSAGE_SIGN_UP"
    val MESSAGE_MENU: String = "MESSAGE_MENU"
    val MESSAGE_BROWSE_STORE: String = "MESSAGE_BROWSE_STORE"
    val MESSAGE_SIGN_UP_SUCCESS: String = "MESSAGE_SIGN_UP_SUCCESS"
    val MESSAGE_SITE_CHANGED: String = "MESSAGE_SITE_CHANGED"
    val MESSAGE_NETWORK_CONNECTED: String = "MESSAGE_NETWORK_CONNECTED"
}
