/*
 * Splits a tagged console message into a name and a raw payload string. isWebData checks only the
 * prefix and the constructor does the split. The is… methods compare the name exactly and
 * case-sensitively.
 */
package com.pelnorio.store.models

import com.pelnorio.store.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class WebData {
    companion object {
        /**
         * The backslash makes this the literal text "${store:", not a string template.
         */
        private val startDelimiter = "\${store:"
        private val endDelimiter = "}:"

        fun isWebData(string: String): Boolean {
            return string.startsWith(startDelimiter)
        }
    }

    var name: String = ""
        private set
    var payload: String = ""
        private set

    // Input has the form "${store:<name>}:<payload>"
    constructor(string: String) {
        // Uses the first "}:". Example: "${store:token}:abc" has it at index 13, so endIndex is
        // 15. The name is cut from "${store:token}:" and the payload is "abc".
        var endIndex = string.indexOf(endDelimiter)
        endIndex += endDelimiter.length
        name = string.substring(0, endIndex)
        name = Utils.getStringBetween(name, startDelimiter, endDelimiter)
        payload = string.substring(endIndex)
    }

    fun getPayloadAsJSON(): JSONObject? {
        return try {
            JSONObject(payload)
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    fun isStyle(): Boolean {
        return isType("style")
    }

    fun isUserName(): Boolean {
        return isType("userName")
    }

    fun isMenu(): Boolean {
        return isType("menu")
    }

    fun isToken(): Boolean {
        return isType("token")
    }

    fun isSignUpEmail(): Boolean {
        return isType("signUpEmail")
    }

    fun isSignUpPassword(): Boolean {
        return isType("signUpPassword")
    }

    private fun isType(name: String): Boolean {
        return this.name == name
    }
}
