/*
 * Drives LoginActivity under Robolectric through each way in: the forced and the empty site
 * picker, the store-page sign-in through Auth0Activity, PIN and biometric unlock, failing saved
 * credentials, and sign-up. The tests use StoreTest helpers such as launch, idle, waitFor,
 * nextStarted and storeServer. They set state on the Session and SecureSession singletons before
 * launching.
 */
package com.pelnorio.store

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import com.pelnorio.store.utils.Constants
import com.pelnorio.store.utils.RemoteConfigHelper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper

class LoginActivityTest : StoreTest() {

    /**
     * This also turns on the auto flag, so with type 17 the PIN screen opens on launch.
     */
    private fun saveCredentials(password: String, secureType: Int) {
        SecureSession.saveUsernameAndPassword(STORE_USER, password)
        SecureSession.secureType = secureType
        SecureSession.enableAutoBiometricLogin = true
    }

    @Test
    fun forcedPickerListsTheSitesAndThePickBecomesTheStore() {
        Session.baseUri = Uri.parse("https://old.store.example")
        saveCredentials(STORE_PASSWORD, 18)
        val controller = Robolectric.buildActivity(LoginActivity::class.java,
            Intent(app, LoginActivity::class.java).putExtra(FORCE_SHOW_SITE_PICKER, true)).setup()
        // After a recreate, single() requires exactly one picker fragment; none or two would fail.
        controller.recreate()
        idle()
        val login = controller.get()
        val picker = login.supportFragmentManager.fragments.filterIsInstance<SitePickerDialogFragment>().single()
        // The picker that onCreate forces is opened with isCancelable false.
        assertFalse(picker.isCancelable)

        val list = picker.requireView().findViewById<RecyclerView>(R.id.rv_sites)
        // RecyclerView creates view holders only after measure and layout, so the list is sized by
        // hand before an item can be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        list.layout(0, 0, 480, 800)
        assertEquals(2, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()

        // The pick replaces the store and its name, drops the saved credentials and dismisses the
        // dialog.
        assertEquals("https://northwind.store.example", Session.baseUri.toString())
        assertEquals("Northwind Market", Session.siteName)
        assertNull(SecureSession.username)
        assertNull(login.supportFragmentManager.findFragmentByTag("SitePickerDialogFragment"))
    }

    @Test
    fun withoutListedSitesTheSiteScreenPicksTheStore() {
        // With no sites listed, pickSite opens SiteActivity instead of the dialog.
        System.setProperty("remote_config.available_sites", "[]")
        RemoteConfigHelper.fetchAndActivate {}
        val login = launch<LoginActivity>()
        assertEquals(SiteActivity::class.java.name, nextStarted(login)!!.component!!.className)
    }

    @Test
    fun signInThroughTheStorePageOpensMainWithTheNames() {
        val server = storeServer()
        val login = launch<LoginActivity>()
        login.findViewById<View>(R.id.loginButton).performClick()
        // The sign-in request answers on OkHttp's thread, so the test polls until the start for a
        // result is recorded.
        waitFor { shadowOf(login).peekNextStartedActivityForResult() != null }
        val started = shadowOf(login).nextStartedActivityForResult
        assertEquals(REQUEST_CODE_AUTH0, started.requestCode)
        val signInUrl = started.intent.getStringExtra("url")!!
        // The URL handed over is the one reached after the store's redirect, not the store root.
        assertTrue(signInUrl.startsWith(server.baseUrl + "/signin?redirect_uri="))

        // The WebView posts the form; the store sets its cookies and sends it to redirect_uri.
        val auth0 = Robolectric.buildActivity(Auth0Activity::class.java, started.intent).setup().get()
        val webView = auth0.findViewById<WebView>(R.id.webView)
        val callback = server.baseUrl + "/?code=1"
        // These cookies are what the name parsing reads later to build the display name.
        CookieManager.getInstance().setCookie(server.baseUrl, "consent")
        CookieManager.getInstance().setCookie(server.baseUrl, "given_name=Sam")
        CookieManager.getInstance().setCookie(server.baseUrl, "family_name=Shopper")
        val client = shadowOf(webView).webViewClient
        client.shouldOverrideUrlLoading(webView, callback)
        webView.loadUrl(callback)
        client.onPageFinished(webView, callback)
        // Reaching the callback finishes Auth0Activity with RESULT_OK and records the store's home
        // page.
        assertEquals(Activity.RESULT_OK, shadowOf(auth0).resultCode)
        assertEquals("/home", Session.homePage)

        // The result is delivered by hand, because the two activities are built separately here.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertTrue(Session.isLoggedInAuth0)
        assertEquals("Sam Shopper", Session.getDisplayName())
        assertEquals(MainActivity::class.java.name, nextStarted(login)!!.component!!.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun signInPageWithoutATitleAndAReconnectReloadItOnce() {
        val controller = Robolectric.buildActivity(Auth0Activity::class.java).setup()
        val webView = controller.get().findViewById<WebView>(R.id.webView)
        // A sign-in page that finishes without a title, a connected broadcast and then two resume
        // cycles must produce exactly one reload.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://harbour.store.example/signin")
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(Constants.MESSAGE_NETWORK_CONNECTED))
        idle()
        controller.pause().resume().pause().resume()
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun storedPinOpensTheUnlockScreenAndForgotClearsTheCredentials() {
        Session.baseUri = Uri.parse("https://harbour.store.example")
        saveCredentials(STORE_PASSWORD, 17)
        val login = launch<LoginActivity>()
        val started = shadowOf(login).nextStartedActivityForResult
        assertEquals(SECURE_REQUEST_CODE, started.requestCode)
        assertEquals(4, started.intent.getIntExtra("type", -1))

        // RESULT_CLOSED wipes the saved credentials and leaves the login screen open.
        shadowOf(login).receiveResult(started.intent, RESULT_CLOSED, null)
        assertNull(SecureSession.username)
        assertFalse(login.isFinishing)
    }

    @Test
    fun biometricsThenSignInWithTheStoredCredentials() {
        val server = storeServer()
        saveCredentials(STORE_PASSWORD, 16)
        val login = launch<LoginActivity>()
        // This completes the prompt shown on launch; the sign-in then runs over the network, hence
        // waitFor.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor { login.isFinishing }
        assertEquals(listOf(STORE_USER), server.signedIn().toList())
        assertEquals("Sam", Session.firstName)
        assertEquals(MainActivity::class.java.name, nextStarted(login)!!.component!!.className)
    }

    @Test
    fun savedCredentialsThatFailShowTheLoginError() {
        storeServer()
        // A wrong password with type 18 is sent directly, which relies on the test config allowing
        // automatic sign-in; the refusal must surface as the error alert.
        saveCredentials("wrong", 18)
        val login = launch<LoginActivity>()
        waitFor { dialogMessage() == login.getString(R.string.login_error_message) }
        assertFalse(login.isFinishing)
    }

    @Test
    fun signUpOpensMainThenTellsItToShowSignUp() {
        Session.baseUri = Uri.parse("https://harbour.store.example")
        var received = false
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received = true
            }
        }, IntentFilter(Constants.MESSAGE_SIGN_UP))
        val login = launch<LoginActivity>()
        login.findViewById<View>(R.id.signUpButton).performClick()
        assertEquals(MainActivity::class.java.name, nextStarted(login)!!.component!!.className)
        assertTrue(login.isFinishing)
        assertFalse(received)
        // As task root, LoginActivity delays the broadcast by a second, so it arrives only once
        // the main looper advances that far.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(received)
    }
}
