/*
 * Checks the helper classes directly. CookieHelper persists cookies and shares them with OkHttp
 * through WebViewCookieHandler. BlurredImageView shows a blurred copy of its bitmap. WebData
 * splits page console messages into name and payload. Theme falls back to configured colours.
 * RemoteConfigHelper's site list comes from bundled defaults or an override property.
 */
package com.pelnorio.store

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.webkit.CookieManager
import com.pelnorio.store.models.Theme
import com.pelnorio.store.models.WebData
import com.pelnorio.store.utils.CookieHelper
import com.pelnorio.store.utils.RemoteConfigHelper
import com.pelnorio.store.utils.WebViewCookieHandler
import com.pelnorio.store.view.BlurredImageView
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

class SupportTest : StoreTest() {

    @Test
    fun cookiesAreKeptAcrossStartsAndSharedWithOkHttp() {
        val url = "https://harbour.store.example/"
        // Set, save, clear, load: the cookie comes back in the WebView CookieManager, so save and
        // load keep cookies past clearCookies.
        CookieHelper.setCookie(url, "SESSION=abc")
        CookieHelper.save()
        CookieHelper.clearCookies()
        CookieHelper.load()
        assertEquals("SESSION=abc", CookieManager.getInstance().getCookie(url))

        val handler = WebViewCookieHandler()
        val httpUrl = url.toHttpUrl()
        // A cookie from an OkHttp response joins the same store; loadForRequest returns both
        // cookies, the older SESSION first.
        handler.saveFromResponse(httpUrl, listOf(Cookie.parse(httpUrl, "given_name=Sam")!!))
        assertEquals(listOf("SESSION", "given_name"), handler.loadForRequest(httpUrl).map { it.name })
        assertTrue(CookieHelper.getCookie(url).startsWith("given_name=Sam"))

        // Pulling before the save makes the second round trip return both cookies in the order
        // "SESSION=abc; given_name=Sam".
        CookieHelper.pullCookie(url)
        CookieHelper.save()
        CookieHelper.clearCookies()
        CookieHelper.load()
        assertEquals("SESSION=abc; given_name=Sam", CookieHelper.getCookie(url))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun blurredImageShowsItsDrawableBlurred() {
        val view = BlurredImageView(app)
        val source = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        source.setPixel(32, 32, Color.WHITE)
        view.setImageBitmap(source)
        // With radius 4 the 64-pixel source comes back as a 12-pixel-wide bitmap; radius 0 hands
        // back the very source bitmap.
        view.blurRadius = 4f
        val blurred = (view.drawable as BitmapDrawable).bitmap
        assertEquals(12, blurred.width)
        view.blurRadius = 0f
        assertEquals(source, (view.drawable as BitmapDrawable).bitmap)

        // The radius can also come from the view's XML attributes, here "4".
        val declared = BlurredImageView(app, Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.src, "@drawable/ic_menu").addAttribute(R.attr.blurEffect_radius, "4").build())
        assertEquals(4f, declared.blurRadius, 0f)
    }

    @Test
    fun pageMessagesSplitAtTheFirstDelimiter() {
        // The Kotlin \$ gives a literal dollar sign. The name sits between "store:" and "}", and
        // the payload is everything after the first "}:", so the later "}:" inside the JSON stays
        // in it.
        val data = WebData("\${store:menu}:{\"a\":\"}:\"}")
        assertEquals("menu", data.name)
        assertEquals("{\"a\":\"}:\"}", data.payload)
        assertTrue(data.isMenu())
        // Without the leading "$" the text is not recognised as a page message.
        assertFalse(WebData.isWebData("store:menu}:x"))
        assertEquals(null, WebData("\${store:style}:not json").getPayloadAsJSON())
    }

    @Test
    fun themeFallsBackToTheConfigForMissingColours() {
        // A null object loads nothing and returns false.
        assertFalse(Theme.loadColorFromWebData(null))
        Theme.loadColorFromWebData(JSONObject("""{"style":{"menuColor":"#112233"}}"""))
        assertEquals(Color.parseColor("#112233"), Theme.menuColor)
        // menuItemColor was absent, so it falls back to "#FFFFFF".
        assertEquals(Color.parseColor("#FFFFFF"), Theme.menuItemColor)
        Theme.clearDataForChangeSite()
        // Clearing for a site change puts menuColor back to "#F6931E".
        assertEquals(Color.parseColor("#F6931E"), Theme.menuColor)
        Theme.loadColorFromWebData(JSONObject("""{"style":{"menuColor":"orange-ish","menuItemColor":"#112233"}}"""))
        // A colour that cannot be parsed falls back the same way, while the valid menuItemColor in
        // the same object is applied.
        assertEquals(Color.parseColor("#F6931E"), Theme.menuColor)
        assertEquals(Color.parseColor("#112233"), Theme.menuItemColor)
    }

    @Test
    fun bundledSitesAreTheDefaultList() {
        assertEquals(listOf("https://harbour.store.example", "https://northwind.store.example"),
            RemoteConfigHelper.getAvailableSites().map { it.url })
        // The override list has one entry with no url, and such entries are dropped, so the size
        // is 0.
        System.setProperty("remote_config.available_sites", "[{\"name\":\"No address\"}]")
        RemoteConfigHelper.fetchAndActivate {}
        assertEquals(0, RemoteConfigHelper.getAvailableSites().size)
    }
}
