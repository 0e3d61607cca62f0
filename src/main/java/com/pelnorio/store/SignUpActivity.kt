/*
 * Shows the sign-up web page and watches the paths it navigates to. Info links open in a separate
 * activity. When the page reaches the registration success path, a dialog asks how the new account
 * should be secured. Each of its three choices writes settings to SecureSession, broadcasts a
 * local sign-up success message and closes this screen.
 */
package com.pelnorio.store

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.biometric.BiometricManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.button.MaterialButton
import com.pelnorio.store.config.AppConfig
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import com.pelnorio.store.utils.Constants

class SignUpActivity : WebActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = ""
        applyTheme(false)
    }

    /**
     * Returns true for the paths acted on here and false for every other path, which this method
     * leaves alone.
     */
    override fun handleUri(uri: Uri): Boolean {
        Log.i("tag", "path = ${uri.path!!}")
        return when (uri.path) {
            "/registerSuccess.page" -> {
                // The credentials are read from Session, so they must have been stored there
                // before the success page loads.
                showSecureDialog(Session.signUpEmail, Session.signUpPassword)
                true
            }
            "/aboutus", "/terms.html" -> {
                pushActivity("Info", uri)
                true
            }
            else -> false
        }
    }

    /**
     * The local broadcast goes out before finish() so that registered listeners learn of the new
     * account while this screen closes.
     */
    private fun finishSignUp() {
        val intent = Intent(Constants.MESSAGE_SIGN_UP_SUCCESS)
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent)
        finish()
    }

    /**
     * The dialog cannot be cancelled, so it stays open until one of its items is tapped. Every
     * item handler dismisses the dialog first and ends by calling finishSignUp.
     */
    private fun showSecureDialog(username: String, password: String) {
        val view = layoutInflater.inflate(R.layout.dialog_login_options, null)
        val dialog = AlertDialog.Builder(this)
                .setTitle(R.string.login_secure_dialog_title)
                .setView(view)
                .setCancelable(false)
                .create()

        val touchIdItem = view.findViewById<View>(R.id.touchIdItem)
        val biometricManager = BiometricManager.from(this)
        // The biometric option is shown only when the device reports BIOMETRIC_SUCCESS. Otherwise
        // it is hidden and cannot be chosen.
        if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
            touchIdItem.visibility = View.VISIBLE
            touchIdItem.setOnClickListener {
                        dialog.dismiss()
                        // The biometric choice stores secure type 16, turns on automatic biometric
                        // login and saves the credentials.
                        SecureSession.secureType = 16
                        SecureSession.enableAutoBiometricLogin = true
                        SecureSession.saveUsernameAndPassword(username, password)
                        finishSignUp()
            }
        } else {
            // Without biometrics, the credentials are saved at once and without any tap, but only
            // when the app config's shouldAutoAuthenticate is set.
            if (AppConfig.appConfig.shouldAutoAuthenticate) {
                SecureSession.saveUsernameAndPassword(username, password)
            }
            touchIdItem.visibility = View.GONE
        }

        view.findViewById<View>(R.id.passcodeItem).setOnClickListener {
            dialog.dismiss()
            // The passcode choice hands type 0 and the credentials to SecureCodeActivity.
            // finishSignUp runs right after the start call, without waiting for that activity's
            // result.
            navigateToSecureCode(0, username, password)
            finishSignUp()
        }

        val cancelButton = view.findViewById<MaterialButton>(R.id.cancelButton)
        cancelButton.setOnClickListener {
            dialog.dismiss()
            // Cancel stores type 18 and turns automatic biometric login off, and it saves no
            // credentials.
            SecureSession.secureType = 18
            SecureSession.enableAutoBiometricLogin = false
            finishSignUp()
        }
        dialog.show()
    }

    /**
     * The type and credentials travel as intent extras, and the request code SECURE_REQUEST_CODE
     * identifies the returned result.
     */
    private fun navigateToSecureCode(secureType: Int, username: String, password: String) {
        val intent = Intent(this, SecureCodeActivity::class.java)
        intent.putExtra("type", secureType)
        intent.putExtra(USERNAME, username)
        intent.putExtra(PASSWORD, password)
        startActivityForResult(intent, SECURE_REQUEST_CODE)
    }
}
