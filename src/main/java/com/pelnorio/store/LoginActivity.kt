/*
 * Lets the user choose a store and sign in to it, then hands over to MainActivity. onCreate either
 * opens the site picker or tries the saved credentials, depending on SecureSession.secureType.
 * Network sign-ins share onSuccess, which routes every failure to onLoginFailed and runs the
 * success action on the UI thread. The store-page flow returns through onActivityResult under
 * REQUEST_CODE_AUTH0, and the PIN screen returns under SECURE_REQUEST_CODE. Each success ends in
 * showMain, which sends a local broadcast named by the message and finishes this activity.
 */
package com.pelnorio.store

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.button.MaterialButton
import com.pelnorio.store.config.AppConfig
import com.pelnorio.store.extensions.setUpLabel
import com.pelnorio.store.extensions.setup
import com.pelnorio.store.extensions.setupLink
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import com.pelnorio.store.models.Site
import com.pelnorio.store.models.Theme
import com.pelnorio.store.utils.Constants
import com.pelnorio.store.utils.RemoteConfigHelper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Response

const val INITIAL_APP = "initial_app"
const val FORCE_SHOW_SITE_PICKER = "force_show_site_picker"
/**
 * Request codes must stay distinct so results can be told apart.
 */
const val SECURE_REQUEST_CODE = 1
const val REQUEST_CODE_AUTH0 = 2

/**
 * Picks the store and signs in to it: through the store's sign-in page, or with the credentials
 * saved at sign-up (PIN, biometrics or directly).
 */
class LoginActivity : BaseActivity() {

    private lateinit var siteTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = getString(R.string.login_title)
        // Both calls key off isTaskRoot: when opened on top of another screen, the activity shows
        // an up arrow, and onSupportNavigateUp turns that arrow into a plain finish().
        applyTheme(!isTaskRoot)
        supportActionBar?.setDisplayHomeAsUpEnabled(!isTaskRoot)

        siteTextView = findViewById(R.id.siteTextView)
        findViewById<MaterialButton>(R.id.loginButton).apply {
            setup()
            setOnClickListener { loadSignIn() }
        }
        findViewById<MaterialButton>(R.id.signUpButton).apply {
            setup()
            setOnClickListener { showMain(Constants.MESSAGE_SIGN_UP) }
        }
        findViewById<TextView>(R.id.changeSiteTextView).apply {
            setupLink(getString(R.string.login_change_site))
            setOnClickListener { pickSite(true) }
        }

        // The picker comes before saved credentials, because with no base URI there is no store to
        // sign in to; the saved credentials are only tried once a store is known.
        if (intent.getBooleanExtra(FORCE_SHOW_SITE_PICKER, false) || Session.baseUri == null) {
            pickSite(false)
        } else {
            loginWithSavedCredentials()
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on each resume, so a store chosen on another screen shows when the user
        // returns; with no saved name the host is shown, e.g. harbour.store.example.
        siteTextView.setUpLabel(Session.siteName ?: Session.baseUri?.host)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun pickSite(isCancelable: Boolean) {
        if (RemoteConfigHelper.getAvailableSites().isEmpty()) {
            startActivity(Intent(this, SiteActivity::class.java))
            return
        }
        SitePickerDialogFragment.newInstance({ site -> onSitePicked(site) }, isCancelable)
            .show(supportFragmentManager, "SitePickerDialogFragment")
    }

    /**
     * As SiteActivity does on a change: the old store's credentials, token and colours go.
     */
    private fun onSitePicked(site: Site) {
        // The saved credentials belong to the old store, so they are dropped, and the token is
        // emptied rather than set to null.
        SecureSession.clearSession()
        Session.token = ""
        Session.baseUri = Uri.parse(site.url)
        Theme.clearDataForChangeSite()
        Session.siteName = site.name
        siteTextView.setUpLabel(site.name)
    }

    private fun loginWithSavedCredentials() {
        val username = SecureSession.username ?: return
        val password = SecureSession.password ?: return
        // With 17, the unlock screen opens only if the auto flag is set. With 16, the system
        // prompt appears, and only success signs in; an error or cancel leaves the screen as it
        // is. Any other type signs in directly, but only when the app config allows automatic
        // sign-in.
        when (SecureSession.secureType) {
            17 -> if (SecureSession.enableAutoBiometricLogin) {
                val intent = Intent(this, SecureCodeActivity::class.java)
                intent.putExtra("type", 4)
                startActivityForResult(intent, SECURE_REQUEST_CODE)
            }
            16 -> BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        signIn(username, password)
                    }
                }).authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.login_biometric_title))
                    .setNegativeButtonText(getString(android.R.string.cancel))
                    .build()
            )
            else -> if (AppConfig.appConfig.shouldAutoAuthenticate) signIn(username, password)
        }
    }

    private fun signIn(username: String, password: String) {
        // Every callback from onSuccess hides this indicator again, whether on the success path or
        // through onLoginFailed.
        showProgressIndicatorInternal(R.string.login_progress_message)
        Session.signin(username, password, onSuccess { response ->
            Session.parseNameFromCookies(response.request.url)
            showMain(Constants.MESSAGE_LOGIN)
        })
    }

    /**
     * The store answers the root with a redirect to its sign-in page; that page is followed in
     * Auth0Activity up to its redirect_uri.
     */
    private fun loadSignIn() {
        showProgressIndicatorInternal(R.string.login_progress_message)
        Session.loadSignIn(onSuccess { response ->
            val intent = Intent(this, Auth0Activity::class.java)
            intent.putExtra("url", response.request.url.toString())
            startActivityForResult(intent, REQUEST_CODE_AUTH0)
        })
    }

    /**
     * Runs the action on the UI thread for a successful response; anything else is a failed login.
     */
    private fun onSuccess(action: (Response) -> Unit) = object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            onLoginFailed()
        }

        override fun onResponse(call: Call, response: Response) {
            // The response is closed at once, because only its status and request URL are used,
            // and both stay readable after closing.
            response.close()
            if (!response.isSuccessful) return onLoginFailed()
            runOnUiThread {
                hideProgressIndicatorInternal()
                action(response)
            }
        }
    }

    private fun onLoginFailed() {
        runOnUiThread {
            hideProgressIndicatorInternal()
            showAlert(R.string.login_error_message, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // RESULT_OK means the WebView reached its redirect. Names are parsed from the callback
            // URI when it parses as an HTTP URL; a null or unparsable URI is skipped, and the
            // sign-in still counts.
            REQUEST_CODE_AUTH0 -> if (resultCode == RESULT_OK) {
                Session.isLoggedInAuth0 = true
                Auth0Activity.callbackUri?.toString()?.toHttpUrlOrNull()?.let {
                    Session.parseNameFromCookies(it)
                }
                showMain(Constants.MESSAGE_LOGIN)
            }
            // The PIN screen signs in and opens the main screen itself.
            SECURE_REQUEST_CODE -> if (resultCode == RESULT_OK) {
                finish()
            } else if (resultCode == RESULT_CLOSED || resultCode == RESULT_CANCELED) {
                SecureSession.clearSession()
            }
        }
    }

    /**
     * A MainActivity below gets the message at once; otherwise it is started first and gets the
     * message once it shows.
     */
    private fun showMain(message: String) {
        val localIntent = Intent(message)
        // As task root there is no MainActivity below, so one is started and the broadcast waits a
        // second. The broadcast uses the application context because this activity finishes
        // straight away.
        if (isTaskRoot) {
            startActivity(Intent(this, MainActivity::class.java))
            Handler(Looper.getMainLooper()).postDelayed({
                LocalBroadcastManager.getInstance(App.appContext!!).sendBroadcast(localIntent)
            }, 1000)
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent)
        }
        finish()
    }
}
