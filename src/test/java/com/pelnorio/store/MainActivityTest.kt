/*
 * Exercises MainActivity under Robolectric. It covers loading the store's home into the WebView,
 * console messages from the page that set theme, name, token, sign-up email and drawer menu,
 * drawer and header actions, deep links that switch stores, offline handling, back navigation and
 * the sign-up broadcast. Helper main sets a default store only when none is set. console feeds one
 * message through the WebChromeClient and idles the looper. pick finds a drawer item by title and
 * performs it.
 */
package com.pelnorio.store

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.navigation.NavigationView
import com.pelnorio.store.models.Session
import com.pelnorio.store.models.Theme
import com.pelnorio.store.ui.web.WebFragment
import com.pelnorio.store.utils.Constants
import com.pelnorio.store.utils.Utils
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class MainActivityTest : StoreTest() {
    private val base = "https://harbour.store.example"

    private fun main(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        // An existing base URI is left as it is, so a test can choose its own store before
        // launching.
        if (Session.baseUri == null) Session.baseUri = Uri.parse(base)
        return launch(intent)
    }

    private fun MainActivity.webView(): WebView = findViewById(R.id.webView)

    private fun MainActivity.console(message: String) {
        shadowOf(webView()).webChromeClient.onConsoleMessage(ConsoleMessage(message, "", 1, ConsoleMessage.MessageLevel.LOG))
        idle()
    }

    private fun MainActivity.pick(name: String) {
        val menu = findViewById<NavigationView>(R.id.nav_view).menu as MenuBuilder
        // Each top-level drawer entry is read as a sub-menu, and items are flattened across them.
        // The first exact title match wins, so a duplicate title resolves to the earlier section.
        val item = (0 until menu.size()).flatMap { i -> menu.getItem(i).subMenu!!.let { s -> (0 until s.size()).map { s.getItem(it) } } }
            .first { it.title == name }
        menu.performItemAction(item, 0)
        idle()
    }

    private fun deepLink(link: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://links.store.example/?link=" + Uri.encode(link)))

    @Test
    fun loadsHomeAndShowsThePageOnceItsScriptCallsBack() {
        val main = main()
        val webView = main.webView()
        assertEquals("$base/home", shadowOf(webView).lastLoadedUrl)
        // The page starts hidden, and finishing the load does not show it. Only the injected
        // script's setVisible call through the JavaScript interface makes it visible.
        assertEquals(View.INVISIBLE, webView.visibility)

        shadowOf(webView).webViewClient.onPageFinished(webView, "$base/home")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("\${store:"))
        assertEquals(View.GONE, main.findViewById<View>(R.id.emptyView).visibility)
        (shadowOf(webView).getJavascriptInterface("CallToAnAndroidFunction") as WebFragment.JavaScriptInterface).setVisible()
        idle()
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun mainFrameErrorIsRetriedOnce() {
        val webView = main().webView()
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("$base/home")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        }
        // Two identical main-frame errors yield one reload, so the retry happens only once.
        repeat(2) { shadowOf(webView).webViewClient.onReceivedError(webView, request, error) }
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun pageMessagesFromTheStoreSetThemeNameTokenAndMenu() {
        val main = main()
        // Each message is the ${store:key} prefix, a colon and a payload, which here is style
        // JSON.
        main.console("\${store:style}:{\"style\":{\"navigationBarBackgroundColor\":\"#336699\"}}")
        // The bar colour is stored darkened by 0.8 from #336699, while theme.json keeps the raw
        // value.
        assertEquals(Utils.darkerColor(0xFF336699.toInt(), 0.8f), Theme.navigationBarBackgroundColor)
        assertTrue(Utils.read("theme.json")!!.contains("#336699"))
        main.console("\${store:userName}:Sam")
        main.console("\${store:token}:csrf-1")
        main.console("\${store:signUpEmail}:sam@store.example")
        main.console("\${store:menu}:{\"menu\":[{\"name\":\"Shop\",\"items\":[{\"name\":\"Deals\",\"url\":\"/deals\"}]}]}")
        assertEquals("Sam", Session.userName)
        assertEquals("csrf-1", Session.token)
        assertEquals("sam@store.example", Session.signUpEmail)
        assertEquals("Sam", main.findViewById<android.widget.TextView>(R.id.navName).text.toString())
        // Relative menu URLs resolve against the store base, so /deals loads base plus /deals.
        main.pick("Deals")
        assertEquals("$base/deals", shadowOf(main.webView()).lastLoadedUrl)
    }

    @Test
    fun pageMessagesFromAnotherSiteAreIgnored() {
        val main = main()
        main.webView().loadUrl("https://elsewhere.example/page")
        // A message sent while the WebView is on another host is dropped, and the token keeps its
        // empty value.
        main.console("\${store:token}:stolen")
        assertEquals("", Session.token)
    }

    @Test
    fun drawerItemsOpenTheirScreensOrPages() {
        val main = main()
        // Special URLs map to screens: /aboutus, the forgotten-password page, purchases, the root
        // for sign-up, and #CHANGE_SITE# for login. An external URL loads in the WebView, and an
        // empty URL signs out.
        main.console("\${store:menu}:{\"menu\":[{\"name\":\"Account\",\"items\":[" +
            "{\"name\":\"About\",\"url\":\"/aboutus\"},{\"name\":\"Forgot\",\"url\":\"/password/forgotten.page\"}," +
            "{\"name\":\"Purchases\",\"url\":\"/account/purchases/show.page\"},{\"name\":\"Join\",\"url\":\"/\"}," +
            "{\"name\":\"Blog\",\"url\":\"https://blog.example/post\"},{\"name\":\"Store\",\"url\":\"#CHANGE_SITE#\"}," +
            "{\"name\":\"Sign out\",\"url\":\"\"}]}]}")
        val opened = listOf("About", "Forgot", "Purchases", "Join", "Store").map {
            main.pick(it)
            nextStarted(main)!!
        }
        assertEquals(listOf(InfoActivity::class.java, ResetPasswordActivity::class.java, PurchasesActivity::class.java,
            SignUpActivity::class.java, LoginActivity::class.java).map { it.name }, opened.map { it.component!!.className })
        assertEquals("/password/forgotten.page", opened[1].getStringExtra("url"))
        // With a default of true, this passes only if the extra is present and false, so the
        // picker is not forced.
        assertFalse(opened[4].getBooleanExtra(FORCE_SHOW_SITE_PICKER, true))

        main.pick("Blog")
        assertEquals("https://blog.example/post", shadowOf(main.webView()).lastLoadedUrl)
        main.pick("Sign out")
        assertEquals(LoginActivity::class.java.name, nextStarted(main)!!.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun headerHomeAndLogout() {
        val server = storeServer()
        Session.isLoggedInAuth0 = true
        val main = launch<MainActivity>()
        main.webView().loadUrl(server.baseUrl + "/other")
        main.findViewById<View>(R.id.homeTextView).performClick()
        assertEquals(server.baseUrl + "/home", shadowOf(main.webView()).lastLoadedUrl)

        main.findViewById<View>(R.id.logoutTextView).performClick()
        // Logout goes over the network, so the test waits for MainActivity to finish and then
        // checks that the Auth0 flag was cleared.
        waitFor { main.isFinishing }
        assertFalse(Session.isLoggedInAuth0)
        assertEquals(LoginActivity::class.java.name, nextStarted(main)!!.component!!.className)
    }

    @Test
    fun deepLinkToAListedSiteSwitchesToItAndOpensThePath() {
        // A listed target switches the store, clears the old token and first loads that store's
        // home. The linked path loads only after a MESSAGE_LOGIN broadcast.
        Session.token = "old"
        Session.baseUri = Uri.parse(base)
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            deepLink("https://northwind.store.example/product/7")).setup()
        assertEquals("https://northwind.store.example", Session.baseUri.toString())
        assertEquals("", Session.token)
        assertEquals("https://northwind.store.example/home", shadowOf(controller.get().webView()).lastLoadedUrl)
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(Constants.MESSAGE_LOGIN))
        idle()
        assertEquals("https://northwind.store.example/product/7", shadowOf(controller.get().webView()).lastLoadedUrl)

        // A later link back to the first store switches over and loads the path after only idling,
        // with no login broadcast sent.
        controller.newIntent(deepLink("https://harbour.store.example/product/8"))
        idle()
        assertEquals(base, Session.baseUri.toString())
        assertEquals("$base/product/8", shadowOf(controller.get().webView()).lastLoadedUrl)
    }

    @Test
    fun deepLinkToAnUnlistedSiteForcesThePickerAndOneWithoutATargetIsAPlainStart() {
        // A host that is not listed sends the user to LoginActivity with the picker forced.
        val main = main(deepLink("https://unknown.example/product/7"))
        val login = nextStarted(main)!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra(FORCE_SHOW_SITE_PICKER, false))

        // A link with no link parameter behaves as a plain launch and loads home.
        val plain = main(Intent(Intent.ACTION_VIEW, Uri.parse("https://links.store.example/")))
        assertEquals("$base/home", shadowOf(plain.webView()).lastLoadedUrl)
    }

    @Test
    fun lostConnectionOpensOfflineAndItsReturnRefreshesThePage() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).also {
            Session.baseUri = Uri.parse(base)
        }).setup()
        val main = controller.get()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        // Removing the active network and sending the connectivity broadcast takes the app
        // offline; the looper is advanced three seconds before the check.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(OfflineActivity::class.java.name, nextStarted(main)!!.component!!.className)
        assertEquals(ContextCompat.getColor(app, R.color.offline_red), main.window.statusBarColor)

        // Main is paused before connectivity returns. OfflineActivity then finishes, and main
        // reloads once on the next resume but not on a later one.
        controller.pause()
        val offline = launch<OfflineActivity>()
        shadowOf(connectivity).setActiveNetworkInfo(network)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertTrue(offline.isFinishing)
        controller.resume()
        assertEquals(1, shadowOf(main.webView()).reloadInvocations)
        controller.pause().resume()
        assertEquals(1, shadowOf(main.webView()).reloadInvocations)
    }

    @Test
    fun backStepsThroughHistoryThenGoesHome() {
        val main = main()
        // With history, back steps through the WebView. Without history, back starts the home
        // screen.
        shadowOf(main.webView()).setCanGoBack(true)
        main.onBackPressed()
        assertEquals(1, shadowOf(main.webView()).goBackInvocations)

        shadowOf(main.webView()).setCanGoBack(false)
        main.onBackPressed()
        assertTrue(nextStarted(main)!!.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun signUpMessageShowsTheSignUpPage() {
        val main = main()
        // The sign-up message loads the store root, which is the base plus a slash.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(Constants.MESSAGE_SIGN_UP))
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals("$base/", shadowOf(main.webView()).lastLoadedUrl)
    }
}
