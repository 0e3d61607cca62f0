/*
 * Checks where the splash screen leads: to login when no store is known, and to main when Remote
 * Config's base_url system property or a stored Session.baseUri supplies one. The property set
 * here does not reach other tests, because StoreTest's setup clears every "remote_config."
 * property before each test.
 */
package com.pelnorio.store

import com.pelnorio.store.models.Session
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : StoreTest() {

    @Test
    fun firstStartOpensLogin() {
        val splash = launch<SplashScreenActivity>()
        assertEquals(LoginActivity::class.java.name, nextStarted(splash)!!.component!!.className)
    }

    @Test
    fun remoteBaseUrlOpensMain() {
        System.setProperty("remote_config.base_url", "https://harbour.store.example")
        val splash = launch<SplashScreenActivity>()
        assertEquals(MainActivity::class.java.name, nextStarted(splash)!!.component!!.className)
        // The remote base_url also becomes Session.baseUri, not just the reason main opens.
        assertEquals("https://harbour.store.example", Session.baseUri.toString())
    }

    @Test
    fun storedBaseUriOpensMain() {
        Session.baseUri = android.net.Uri.parse("https://northwind.store.example")
        val splash = launch<SplashScreenActivity>()
        assertEquals(MainActivity::class.java.name, nextStarted(splash)!!.component!!.className)
    }
}
