/*
 * Shared base for the app's Robolectric tests. Setup clears the "remote_config." system properties
 * and reactivates Remote Config, then resets Session, SecureSession, cookies, theme and the
 * connectivity listener. Helpers launch fully set-up activities, drain the main looper, poll until
 * asynchronous results land, read the latest showing alert and take the next started intent.
 * storeServer() starts a local server and points Session.baseUri at it, and the @After hook stops
 * it.
 */
package com.pelnorio.store

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import com.pelnorio.store.models.Theme
import com.pelnorio.store.server.StoreServer
import com.pelnorio.store.utils.ConnectivityReceiver
import com.pelnorio.store.utils.CookieHelper
import com.pelnorio.store.utils.RemoteConfigHelper
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Credentials of the one account that storeServer() registers; the tests pass them as intent
 * extras and into SecureSession.
 */
const val STORE_USER = "shopper@store.example"
const val STORE_PASSWORD = "secret"

/**
 * Runs each test in a fresh app, with the app's singletons set back to a first start.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StoreTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Holds only the last server started, so only that one is stopped after the test.
     */
    private var storeServer: StoreServer? = null

    @Before
    fun resetApp() {
        // Properties go first so the fetch on the next line activates with no overrides left by
        // earlier tests.
        System.getProperties().stringPropertyNames().filter { it.startsWith("remote_config.") }.forEach { System.clearProperty(it) }
        RemoteConfigHelper.fetchAndActivate {}
        Session.context = app
        SecureSession.setContext(app)
        Session.isLoggedInAuth0 = false
        Session.firstName = null
        Session.lastName = null
        Session.siteName = null
        Session.userName = null
        Session.token = ""
        // Pages load as base URI plus this path; WebScreensTest expects a home reload to land on
        // base + "/home".
        Session.homePage = "/home"
        CookieHelper.clearCookies()
        Theme.clearDataForChangeSite()
        ConnectivityReceiver.connectivityReceiverListener = null
    }

    @After
    fun stopServer() {
        storeServer?.stop()
    }

    /** The store server stand-in, set as the app's store. */
    fun storeServer(): StoreServer {
        val server = StoreServer(mapOf(STORE_USER to StoreServer.Account(STORE_PASSWORD, "Sam", "Shopper"))).start()
        storeServer = server
        Session.baseUri = android.net.Uri.parse(server.baseUrl)
        return server
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so views
     * and dialogs created in those callbacks exist on return.
     */
    inline fun <reified T : Activity> launch(intent: Intent = Intent(app, T::class.java)): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, as the app's network callbacks come back. */
    fun waitFor(condition: () -> Boolean) {
        // 400 rounds of idle and a 25 ms sleep give about ten seconds before "timed out". The
        // condition is checked right after each idle, so a result that is already posted returns
        // without sleeping.
        repeat(400) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    /** The message of the alert showing last, if any. */
    fun dialogMessage(): String? =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
            ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Robolectric removes the intent from the shadow's queue, so a second call gives the next one
     * or null.
     */
    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
}
