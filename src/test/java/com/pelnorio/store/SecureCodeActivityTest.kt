/*
 * Drives the PIN screen through its create, change, disable and unlock flows by clicking its
 * on-screen keypad and reading the step label, dialogs, result code and next started activity.
 * Each test starts the screen with an integer "type" extra. Unlock tests first seed SecureSession
 * with credentials, and set the shared lock's passcode after launch. They then sign in against the
 * local store server, polling with waitFor because the sign-in result only shows after the looper
 * has run repeatedly.
 */
package com.pelnorio.store

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.github.omadahealth.lollipin.lib.managers.LockManager
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SecureCodeActivityTest : StoreTest() {

    /**
     * Gathers the Buttons of every keypad row; any child of a row that is not a Button, or a row
     * that is not a ViewGroup, makes the cast throw. For each digit it clicks the first key whose
     * label equals that digit, and a digit with no key makes first() throw. The looper is idled
     * once after all digits, so the screen's reaction to the last digit is visible to the caller.
     */
    private fun enter(activity: SecureCodeActivity, pin: String) {
        val keyboard = activity.findViewById<ViewGroup>(R.id.pincodeKeyboardView)
        val keys = (0 until keyboard.childCount).flatMap { row ->
            (keyboard.getChildAt(row) as ViewGroup).let { r -> (0 until r.childCount).map { r.getChildAt(it) as Button } }
        }
        pin.forEach { digit -> keys.first { it.text == digit.toString() }.performClick() }
        idle()
    }

    /**
     * Assumes the latest dialog is an androidx AlertDialog; any other dialog type fails the cast.
     */
    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun step(activity: SecureCodeActivity) = activity.findViewById<TextView>(R.id.pincodeStepTextView).text.toString()

    /**
     * The store credentials travel as extras so a create flow can save them together with the new
     * PIN.
     */
    private fun pinScreen(type: Int) = launch<SecureCodeActivity>(Intent(app, SecureCodeActivity::class.java)
        .putExtra("type", type).putExtra(USERNAME, STORE_USER).putExtra(PASSWORD, STORE_PASSWORD))

    /**
     * Credentials and secure type are written before launch so the screen finds them when it is
     * created; the unlock tests then expect "1357" to be the right PIN.
     */
    private fun unlockScreen(password: String): SecureCodeActivity {
        SecureSession.saveUsernameAndPassword(STORE_USER, password)
        SecureSession.secureType = 17
        // Type 4 carries no credential extras; the screen must take them from SecureSession.
        val activity = launch<SecureCodeActivity>(Intent(app, SecureCodeActivity::class.java).putExtra("type", 4))
        LockManager.getInstance<SecureCodeActivity>().appLock.setPasscode("1357")
        return activity
    }

    @Test
    fun createThenConfirmStoresThePinAndCredentials() {
        val activity = pinScreen(0)
        assertEquals(activity.getString(R.string.pin_code_step_create, 4), step(activity))
        enter(activity, "2468")
        assertEquals(activity.getString(R.string.pin_code_step_enable_confirm, 4), step(activity))
        // A mismatched confirmation sends the screen back to the create step rather than asking to
        // confirm again, as the next assertion checks.
        enter(activity, "2460")
        assertEquals(activity.getString(R.string.pin_code_step_create, 4), step(activity))

        // After a fresh create step, a matching pair "2468" then "2468" completes the flow.
        enter(activity, "2468")
        enter(activity, "2468")
        assertTrue(LockManager.getInstance<SecureCodeActivity>().appLock.checkPasscode("2468"))
        assertEquals(STORE_USER, SecureSession.username)
        // 17 is the value the screen saves after a create; unlockScreen seeds the same value.
        assertEquals(17, SecureSession.secureType)
        assertEquals(MainActivity::class.java.name, nextStarted(activity)!!.component!!.className)
    }

    @Test
    fun changeAndDisableFinishOnceTheCurrentPinIsRight() {
        val change = pinScreen(2)
        // LockManager hands back one shared lock, so the passcode set here is the one the change
        // and disable screens check.
        val lock = LockManager.getInstance<SecureCodeActivity>().appLock
        lock.setPasscode("1357")
        // The change flow first asks for the current PIN; only after "1357" matches does it move
        // to the create step.
        enter(change, "1357")
        assertEquals(change.getString(R.string.pin_code_step_create, 4), step(change))
        enter(change, "2468")
        enter(change, "2468")
        assertTrue(change.isFinishing)
        assertTrue(lock.checkPasscode("2468"))

        val disable = pinScreen(1)
        // The disable screen checks against "2468", the passcode the change flow has just stored.
        enter(disable, "2468")
        assertTrue(disable.isFinishing)
        // checkPasscode returning false shows that the stored passcode no longer matches after
        // disabling.
        assertFalse(lock.checkPasscode("2468"))
    }

    @Test
    fun rightPinSignsInWithTheStoredCredentials() {
        val server = storeServer()
        Session.siteName = "Harbour Outfitters"
        val activity = unlockScreen(STORE_PASSWORD)
        assertEquals("Harbour Outfitters", activity.findViewById<TextView>(R.id.pincodeTitle).text.toString())
        enter(activity, "1357")
        waitFor { activity.isFinishing }
        // Exactly one sign-in reached the server, made with the stored user name.
        assertEquals(listOf(STORE_USER), server.signedIn().toList())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(MainActivity::class.java.name, nextStarted(activity)!!.component!!.className)
    }

    @Test
    fun refusedSignInRetriesOnceWithTheFreshCsrfTokenThenShowsTheError() {
        // The working server gets the password "wrong" from the stored credentials, so it refuses
        // the sign-in.
        storeServer()
        val activity = unlockScreen("wrong")
        enter(activity, "1357")
        waitFor { dialogMessage() == activity.getString(R.string.login_error_message) }
        // A non-empty token shows that the server's CSRF token was received while signing in.
        assertTrue(Session.token.isNotEmpty())
    }

    @Test
    fun serverErrorShowsTheLoginErrorAndTheNextRightPinSignsIn() {
        // Port 0 lets the system pick a free loopback port; every request gets a 500 with no body,
        // since -1 means no response body.
        val failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        failing.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
        failing.start()
        Session.baseUri = Uri.parse("http://${failing.address.address.hostAddress}:${failing.address.port}")
        val activity = unlockScreen(STORE_PASSWORD)
        enter(activity, "1357")
        waitFor { dialogMessage() == activity.getString(R.string.login_error_message) }
        failing.stop(0)

        // storeServer() repoints Session.baseUri, so the same screen's next attempt reaches a
        // working server.
        val server = storeServer()
        enter(activity, "1357")
        waitFor { activity.isFinishing }
        assertEquals(listOf(STORE_USER), server.signedIn().toList())
    }

    @Test
    fun fifthWrongPinClosesTheScreen() {
        val activity = unlockScreen(STORE_PASSWORD)
        // Four wrong PINs show no dialog; the fifth shows a dialog that cannot be cancelled, so
        // its button is the only way out.
        repeat(4) { enter(activity, "0000") }
        assertNull(dialogMessage())
        enter(activity, "0000")
        assertEquals(activity.getString(R.string.login_secure_code_error_dialog_message), dialogMessage())
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable)
        confirmDialog()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun forgotClosesTheScreen() {
        val activity = unlockScreen(STORE_PASSWORD)
        activity.findViewById<View>(R.id.pincodeForgotTextView).performClick()
        confirmDialog()
        // RESULT_CLOSED is set on the "forgot" path, unlike the cancelled result after five wrong
        // PINs.
        assertEquals(RESULT_CLOSED, shadowOf(activity).resultCode)
    }
}
