/*
 * Shows a four-digit PIN pad that runs one of five flows, chosen by the "type" intent extra:
 * create then confirm a new PIN, disable or change the existing one, or unlock. Each key press
 * edits pincode. Once four digits are in and the ripple ends, onPinCodeInputed checks them against
 * the lollipin app lock and either advances type to the next step or calls onPinCodeSuccess or
 * onPincodeError. A confirmed new PIN stores the intent's credentials and opens MainActivity. A
 * correct unlock PIN signs in with the saved credentials, retrying once, and opens MainActivity on
 * success. The isPincodeSuccess, triedLogin and attempts fields carry state across these steps.
 */
package com.pelnorio.store

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AlertDialog
import com.github.omadahealth.lollipin.lib.enums.KeyboardButtonEnum
import com.github.omadahealth.lollipin.lib.interfaces.KeyboardButtonClickedListener
import com.github.omadahealth.lollipin.lib.managers.LockManager
import com.pelnorio.store.databinding.ActivitySecureCodeBinding
import com.pelnorio.store.extensions.setUpLabel
import com.pelnorio.store.extensions.setupLink
import com.pelnorio.store.extensions.setupTint
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import com.pelnorio.store.models.Theme
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

/**
 * Intent extra keys for the credentials saved when a new PIN is confirmed.
 */
const val USERNAME = "username"

const val PASSWORD = "password"

/**
 * Result code set when the user accepts the forgot-PIN dialog. Being negative and not -1, it
 * differs from both RESULT_OK (-1) and RESULT_CANCELED (0).
 */
const val RESULT_CLOSED = -11

class SecureCodeActivity : BaseActivity() {
    private lateinit var binding: ActivitySecureCodeBinding
    private lateinit var lockManager: LockManager<SecureCodeActivity>
    /**
     * Filled from the launching intent and read only when a new PIN is confirmed, and both must be
     * non-null at that point.
     */
    private var password: String? = null
    /**
     * Incremented on a wrong PIN in every flow, but only the unlock flow acts on it, and nothing
     * here resets it.
     */
    private var attempts = 1
    private var username: String? = null

    private val defaultPinLength: Int = 4

    // 0 create, 1 disable, 2 change, 3 confirm, 4 unlock
    private var type = 4

    /**
     * Digits typed so far, never longer than defaultPinLength.
     */
    private var pincode = ""
    /**
     * First entry of a new PIN, held while the confirm step asks for it again, and emptied on a
     * mismatch.
     */
    private var oldPinCode = ""

    /**
     * Set after the single automatic sign-in retry and never cleared here, so after that retry any
     * later failed sign-in goes straight to the error alert.
     */
    private var triedLogin = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySecureCodeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.pincodeTitle.setUpLabel(Session.siteName)

        // With no "type" extra the screen opens in the confirm step with an empty oldPinCode, so
        // any four digits mismatch and send it back to create.
        type = intent.getIntExtra("type", 3)
        username = intent.getStringExtra(USERNAME)
        password = intent.getStringExtra(PASSWORD)

        lockManager = LockManager.getInstance()
        // Must run before the next line, which uses appLock, and before setForgotTextVisibility
        // below.
        enableAppLockerIfDoesNotExist()
        lockManager.appLock.setPinChallengeCancelled(false)

        binding.pincodeKeyboardView.setKeyboardButtonClickedListener(object :
            KeyboardButtonClickedListener {
            override fun onKeyboardClick(keyboardButtonEnum: KeyboardButtonEnum) {

                // Once four digits are in, every key, clear included, is ignored until something
                // resets pincode. For example, "12" followed by clear gives "1".
                if (pincode.length < defaultPinLength) {
                    val buttonValue = keyboardButtonEnum.buttonValue
                    if (buttonValue == KeyboardButtonEnum.BUTTON_CLEAR.buttonValue) {
                        if (pincode.isNotEmpty())
                            pincode = pincode.substring(0, pincode.length - 1)
                        else
                            pincode = ""
                    } else
                        pincode += buttonValue

                    setPincode(pincode)
                }
            }

            override fun onRippleAnimationEnd() {
                // The check waits for the ripple so the fourth dot is drawn before the input is
                // handled.
                if (pincode.length == defaultPinLength) {
                    onPinCodeInputed()
                }
            }
        })

        binding.pincodeForgotTextView.setOnClickListener {
            showForgotDialog()
        }

        binding.pincodeRoundView.pinLength = defaultPinLength
        setStepText()
        setForgotTextVisibility()
        applyTheme()

        // Visibility is set only here, so the icon stays visible after the create step moves on to
        // confirm.
        if(type == 0) {
            binding.closeIcon.visibility = View.VISIBLE
        } else {
            binding.closeIcon.visibility = View.GONE
        }

        binding.closeIcon.setOnClickListener{
            navigateToMain()
        }

    }

    private fun applyTheme() {
        binding.pincodeForgotTextView.setupLink(getString(R.string.login_secure_code_forgot_secure_code))
        binding.pincodeStepTextView.setTextColor(Theme.menuColor)
        binding.scrollContent.setBackgroundColor(Theme.navigationBarBackgroundColor)
        binding.pincodeKeyboardView.setTextColor(Theme.menuColor)
        binding.closeIcon.setupTint()
    }

    private fun setPincode(pincode: String) {
        this.pincode = pincode
        binding.pincodeRoundView.refresh(pincode.length)
    }

    private fun showForgotDialog() {
        AlertDialog.Builder(this)
            .setMessage(R.string.login_secure_code_forgot_dialog_message)
            .setPositiveButton(android.R.string.ok) { di, _ ->
                di.dismiss()
                finishWithResultCode(RESULT_CLOSED)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }


    private var isPincodeSuccess = false

    protected fun onPinCodeInputed() {
        when (type) {
            0 -> {
                oldPinCode = pincode
                setPincode("")
                type = 3
                setStepText()
                setForgotTextVisibility()
            }

            // Example: create with 1234 stores oldPinCode "1234". Confirming 1234 saves it as the
            // passcode, while 1243 empties it, returns to create and shakes.
            3 -> if (pincode == oldPinCode) {
                lockManager.appLock.setPasscode(pincode)
                onPinCodeSuccess()
            } else {
                oldPinCode = ""
                setPincode("")
                type = 0
                setStepText()
                setForgotTextVisibility()
                onPincodeError()
            }

            // A correct PIN removes the passcode by setting it to null, then opens MainActivity
            // through onPinCodeSuccess.
            1 -> if (lockManager.appLock.checkPasscode(pincode)) {
                lockManager.appLock.setPasscode(null)
                onPinCodeSuccess()
            } else {
                onPincodeError()
            }

            // A correct current PIN switches to the create step, so the next two entries set and
            // confirm the replacement.
            2 -> if (lockManager.appLock.checkPasscode(pincode)) {
                type = 0
                setStepText()
                setForgotTextVisibility()
                setPincode("")
                onPinCodeSuccess()
            } else {
                onPincodeError()
            }

            // A correct PIN starts a sign-in with the saved credentials instead of finishing at
            // once.
            4 -> if (lockManager.appLock.checkPasscode(pincode)) {
                onPinCodeSuccess()
            } else {
                onPincodeError()
            }
        }
    }

    private fun setForgotTextVisibility() {
        binding.pincodeForgotTextView.visibility =
            if (lockManager.appLock.shouldShowForgot(type))
                View.VISIBLE
            else
                View.GONE
    }

    /**
     * The flag lets only the first success finish or start a login. It is cleared again only after
     * the final login failure. Type 0 here is a change whose current PIN was right; it leaves the
     * flag clear for the new PIN's confirm.
     */
    private fun onPinCodeSuccess() {
        if (!isPincodeSuccess) {
            if (type == 3) {
                finishWithResultCode(RESULT_OK)
            } else if (type == 4) {
                doLogin(true)
                setPincode("")
            } else if (type == 1) {
                navigateToMain()
            }
        }
        if (type != 0) isPincodeSuccess = true
    }

    private fun onPincodeError() {
        // Attempts starts at 1, so it reaches 6 on the fifth wrong unlock PIN. The dialog shows
        // for that failure and can't be cancelled, so its OK closes the screen.
        attempts++
        runOnUiThread {
            setPincode("")
            binding.pincodeRoundView.refresh(0)
            val animation = AnimationUtils.loadAnimation(
                this@SecureCodeActivity,
                R.anim.shake
            )
            binding.pincodeKeyboardView.startAnimation(animation)
        }

        if (4 == type && attempts == 6) {
            AlertDialog.Builder(this@SecureCodeActivity)
                .setMessage(R.string.login_secure_code_error_dialog_message)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                    // Too many failed attempts, close the screen
                    finishWithResultCode(RESULT_CANCELED)
                }
                .setCancelable(false)
                .show()
        }
    }

    private fun finishWithResultCode(resultCode: Int) {
        // Reached only from the confirm step. Enables auto biometric login and stores the intent's
        // username and password before opening MainActivity.
        if (RESULT_OK == resultCode) {
            SecureSession.enableAutoBiometricLogin = true
            SecureSession.saveUsernameAndPassword(
                username!!,
                password!!
            )
            SecureSession.secureType = 17

            navigateToMain()
        } else {
            SecureSession.enableAutoBiometricLogin = false
            // The isFinishing guard stops the result and finish from being applied twice, for
            // example if both dialogs end the screen.
            if (!isFinishing) {
                setResult(resultCode)
                finish()
            }
        }

    }

    /**
     * Marks the result OK, starts MainActivity and closes this screen, whichever flow called it.
     */
    internal fun navigateToMain() {
        setResult(RESULT_OK)
        startActivity(Intent(this@SecureCodeActivity, MainActivity::class.java))
        finish()
    }

    /**
     * showProgress is true only for the first attempt, so the retry keeps the indicator that is
     * already on screen.
     */
    private fun doLogin(showProgress: Boolean) {
        if (showProgress) {
            showProgressIndicatorInternal(R.string.login_progress_message)
        }

        // Uses the credentials already stored in SecureSession, not the intent's, and both must be
        // non-null.
        Session.signin(
            SecureSession.username!!,
            SecureSession.password!!,
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    onLoginFailed()
                }

                // The first failure retries once. The second clears isPincodeSuccess so a later
                // correct PIN can start another sign-in, then hides progress and shows the error
                // on the UI thread.
                fun onLoginFailed() {
                    if (!triedLogin) {
                        doLogin(false)
                        triedLogin = true
                    } else {
                        isPincodeSuccess = false
                        runOnUiThread {
                            hideProgressIndicatorInternal()
                            showAlert(R.string.login_error_message, null)
                        }
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        runOnUiThread {
                            hideProgressIndicatorInternal()
                            // The name is read from the URL of the request that led to this
                            // response, if a redirect produced one.
                            response.priorResponse?.request?.url?.let {
                                Session.parseNameFromCookies(it)
                            }

                            SecureSession.enableAutoBiometricLogin = true
                            SecureSession.saveUsernameAndPassword(
                                SecureSession.username!!,
                                SecureSession.password!!
                            )

                            navigateToMain()
                        }
                    } else if (403 == response.code) {
                        // A 403 page is scanned for a hidden _csrf input. Its value replaces
                        // Session.token before the retry, so the retried sign-in can send the new
                        // token.
                        val element: Element? = Jsoup.parse(response.body?.string())
                            .select("input[name='_csrf']")
                            .first()
                        element?.let {
                            Session.token = it.attr("value")
                            Log.d("token", "CSRF token updated")
                        }
                        onLoginFailed()
                    } else {
                        onLoginFailed()
                    }
                    // Closes the response on every branch. The 403 branch has already read its
                    // body as a string.
                    response.close()
                }
            })
    }

    private fun clearRememberedData() {
        SecureSession.clearSession()
    }

    /**
     * Registers this activity as the lock screen only when no app lock exists yet, so an existing
     * passcode stays in place.
     */
    private fun enableAppLockerIfDoesNotExist() {
        if (lockManager.appLock == null) {
            lockManager.enableAppLock(this, SecureCodeActivity::class.java)
        }
    }

    fun setStepText() {
        // Each step's prompt is formatted with the PIN length of 4. An unknown type leaves the
        // text empty through null.
        binding.pincodeStepTextView.text = when (type) {
            3 -> getString(
                R.string.pin_code_step_enable_confirm,
                defaultPinLength
            )

            0 -> getString(
                R.string.pin_code_step_create,
                defaultPinLength
            )

            1 -> getString(
                R.string.pin_code_step_disable,
                defaultPinLength
            )

            4 -> getString(
                R.string.pin_code_step_unlock,
                defaultPinLength
            )

            2 -> getString(
                R.string.pin_code_step_change,
                defaultPinLength
            )

            else -> null
        }
    }

}
