package com.pelnorio.store

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.github.omadahealth.lollipin.lib.managers.LockManager
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SecureCodeActivityTest : StoreTest() {

    private fun enter(activity: SecureCodeActivity, pin: String) {
        val keyboard = activity.findViewById<ViewGroup>(R.id.pincodeKeyboardView)
        val keys = (0 until keyboard.childCount).flatMap { row ->
            (keyboard.getChildAt(row) as ViewGroup).let { r -> (0 until r.childCount).map { r.getChildAt(it) as Button } }
        }
        pin.forEach { digit -> keys.first { it.text == digit.toString() }.performClick() }
        idle()
    }

    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun step(activity: SecureCodeActivity) = activity.findViewById<TextView>(R.id.pincodeStepTextView).text.toString()

    private fun unlockScreen(password: String): SecureCodeActivity {
        SecureSession.saveUsernameAndPassword(STORE_USER, password)
        SecureSession.secureType = 17
        val activity = launch<SecureCodeActivity>(Intent(app, SecureCodeActivity::class.java).putExtra("type", 4))
        LockManager.getInstance<SecureCodeActivity>().appLock.setPasscode("1357")
        return activity
    }

    @Test
    fun createThenConfirmStoresThePinAndCredentials() {
        val activity = launch<SecureCodeActivity>(Intent(app, SecureCodeActivity::class.java)
            .putExtra("type", 0).putExtra(USERNAME, STORE_USER).putExtra(PASSWORD, STORE_PASSWORD))
        assertEquals(activity.getString(R.string.pin_code_step_create, 4), step(activity))
        enter(activity, "2468")
        assertEquals(activity.getString(R.string.pin_code_step_enable_confirm, 4), step(activity))
        enter(activity, "2460")
        assertEquals(activity.getString(R.string.pin_code_step_create, 4), step(activity))

        enter(activity, "2468")
        enter(activity, "2468")
        assertTrue(LockManager.getInstance<SecureCodeActivity>().appLock.checkPasscode("2468"))
        assertEquals(STORE_USER, SecureSession.username)
        assertEquals(17, SecureSession.secureType)
        assertEquals(MainActivity::class.java.name, nextStarted(activity)!!.component!!.className)
    }

    @Test
    fun rightPinSignsInWithTheStoredCredentials() {
        val server = storeServer()
        Session.siteName = "Harbour Outfitters"
        val activity = unlockScreen(STORE_PASSWORD)
        assertEquals("Harbour Outfitters", activity.findViewById<TextView>(R.id.pincodeTitle).text.toString())
        enter(activity, "1357")
        waitFor { activity.isFinishing }
        assertEquals(listOf(STORE_USER), server.signedIn().toList())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(MainActivity::class.java.name, nextStarted(activity)!!.component!!.className)
    }

    @Test
    fun refusedSignInRetriesOnceWithTheFreshCsrfTokenThenShowsTheError() {
        storeServer()
        val activity = unlockScreen("wrong")
        enter(activity, "1357")
        waitFor { dialogMessage() == activity.getString(R.string.login_error_message) }
        assertTrue(Session.token.isNotEmpty())
    }

    @Test
    fun fifthWrongPinClosesTheScreen() {
        val activity = unlockScreen(STORE_PASSWORD)
        repeat(4) { enter(activity, "0000") }
        assertNull(dialogMessage())
        enter(activity, "0000")
        assertEquals(activity.getString(R.string.login_secure_code_error_dialog_message), dialogMessage())
        confirmDialog()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun forgotClosesTheScreen() {
        val activity = unlockScreen(STORE_PASSWORD)
        activity.findViewById<View>(R.id.pincodeForgotTextView).performClick()
        confirmDialog()
        assertEquals(RESULT_CLOSED, shadowOf(activity).resultCode)
    }
}
