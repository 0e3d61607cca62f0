package com.pelnorio.store

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Patterns
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.button.MaterialButton
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.pelnorio.store.databinding.ActivitySiteBinding
import com.pelnorio.store.extensions.baseUrl
import com.pelnorio.store.extensions.setup
import com.pelnorio.store.extensions.setupTint
import com.pelnorio.store.extensions.setupTitle
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import com.pelnorio.store.models.Theme
import com.pelnorio.store.utils.Constants
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.jsoup.Jsoup

/**
 * Names of the preference file and key that record whether the help dialog has already been shown.
 */
const val ON_BOARDING_DONE_PREF_NAME = "on_boarding_done"

const val ON_BOARDING_DONE_PREF_KEY_NAME = "on_boarding_done_key"

class SiteActivity : BaseActivity() {

    private lateinit var binding: ActivitySiteBinding
    /**
     * Owns the camera scanning state. The lifecycle and state-saving callbacks below forward to
     * it.
     */
    lateinit var capture: CaptureManager
    lateinit var beepManager: BeepManager
    /**
     * True when no base URI existed as this screen was created. siteChanged uses it to decide
     * whether MainActivity still has to be launched.
     */
    private var initialApp = false

    /**
     * Cached after first use, so repeated help taps reuse one dialog and never stack copies.
     */
    private var helperDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySiteBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(findViewById(R.id.toolbar))

        initialApp = Session.baseUri == null

        applyTheme(!isTaskRoot)

        // The Up arrow is offered only when this screen sits on top of another activity in the
        // task.
        if (!isTaskRoot) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        title = if (Session.baseUri == null) {
            getString(R.string.site_set_store)
        } else {
            getString(R.string.site_change_store)
        }

        val barcodeScannerView = binding.zxingBarcodeScanner
        capture = CaptureManager(this, barcodeScannerView)

        capture.initializeFromIntent(intent, savedInstanceState)
        beepManager = BeepManager(this)

        val formats: Collection<BarcodeFormat> =
                listOf(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX)
        // Decoding is limited to the two formats above, so other barcode types are never reported.
        barcodeScannerView.barcodeView?.let {
            it.decoderFactory = DefaultDecoderFactory(formats)
        }

        // On each decoded result the view is paused so that no further results arrive while this
        // one is handled. A beep then sounds, and after 150 ms the result goes to
        // returnResultBarCode.
        barcodeScannerView.decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult?) {
                barcodeScannerView.pause()
                beepManager.playBeepSoundAndVibrate()
                Handler().postDelayed(
                        {
                            returnResultBarCode(result)
                        },
                        150,
                )
            }

            override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) {}
        })

        binding.helpImageView.setupTint()
        binding.helpImageView.setOnClickListener {
            showHelperDialog()
        }

        // The Done key starts a check only for non-blank trimmed text. Returning false leaves the
        // editor's default handling of the action in place.
        binding.siteEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (!TextUtils.isEmpty(binding.siteEditText.text.toString().trim())) {
                    checkUrl(binding.siteEditText.text.toString().trim())
                }
            }
            false
        }

        val donePreference = getOnBoardingDonePreference()


        // The stored value reads as null only when Session.context is null, and both null and
        // false show the dialog. After that it is marked done, so later visits skip it.
        if (donePreference == null || donePreference == false) {
            showHelperDialog()
            saveOnBoardingDonePreference(true)
        }
    }

    /**
     * apply() writes in the background. If Session.context is null, nothing is written.
     */
    private fun saveOnBoardingDonePreference(done: Boolean) {
        val sharedPref = Session.context?.getSharedPreferences(ON_BOARDING_DONE_PREF_NAME, Context.MODE_PRIVATE)
        with(sharedPref?.edit()) {
            this?.putBoolean(ON_BOARDING_DONE_PREF_KEY_NAME, done)
            this?.apply()
        }
    }

    private fun getOnBoardingDonePreference(): Boolean? {
        val sharedPref = Session.context?.getSharedPreferences(ON_BOARDING_DONE_PREF_NAME,Context.MODE_PRIVATE)
        return sharedPref?.getBoolean(ON_BOARDING_DONE_PREF_KEY_NAME, false)
    }

    /**
     * Scanned text is trimmed and put into the field with the cursor at its end, then checked the
     * same way as typed input. Null or blank results are ignored.
     */
    fun returnResultBarCode(rawResult: BarcodeResult?){
        if(rawResult != null){
            val urlScanned = rawResult.text
            if(!TextUtils.isEmpty(urlScanned.trim())){
                binding.siteEditText.setText(urlScanned.trim())
                binding.siteEditText.setSelection(urlScanned.trim().length)
                checkUrl(binding.siteEditText.text.toString().trim())
            }
        }
    }

    private fun createHelperDialog(): AlertDialog {
        val view = layoutInflater.inflate(R.layout.dialog_site_help, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        val title = view.findViewById<TextView>(R.id.titleTextView)
        title.setupTitle()
        val gotItButton = view.findViewById<MaterialButton>(R.id.gotItButton)
        gotItButton.setup()
        gotItButton.setOnClickListener {
            dialog.dismiss()
        }

        return dialog
    }

    private fun showHelperDialog() {
        // The dialog is built on first use and kept in helperDialog. show() is skipped while it is
        // already visible.
        val dialog = helperDialog ?: createHelperDialog().also {
            helperDialog = it
        }
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    private fun checkUrl(url: String) {
        // Scanning pauses so that a new scan cannot start a second check during this one. Every
        // failure path below resumes it.
        capture.onPause()
        var urlString = url
        if (!urlString.startsWith("http://") && !urlString.startsWith("https://")) {
            urlString = "https://$url"
        }
        if (!Patterns.WEB_URL.matcher(urlString).matches()) {
            showAlert(R.string.login_invalid_site_url, null)
            capture.onResume()
            return
        }

        showProgressIndicatorInternal(R.string.login_checking)
        // OkHttp delivers these callbacks on a background thread, so UI changes are posted with
        // runOnUiThread.
        Session.checkIfValidBaseUrl(urlString, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onCheckFailed()
            }

            override fun onResponse(call: Call, response: Response) {
                hideProgressIndicatorInternal()

                if (!response.isSuccessful) {
                    response.close()
                    onCheckFailed()
                    return
                }

                // urlString is replaced by baseUrl() of the final request's URL. After a redirect,
                // the address actually reached is the one that gets stored.
                val doc = Jsoup.parse(response.body?.string())
                // The resolved URL
                urlString = response.request.url.baseUrl()

                // A page without any ".popup" element is rejected the same way as a network
                // failure or an unsuccessful status.
                val verifyPopup = doc.select(".popup").first()
                if (verifyPopup == null) {
                    onCheckFailed()
                } else {
                    runOnUiThread {
                        siteChanged(urlString)
                    }
                }
            }

            // Reports an invalid site on the UI thread and resumes scanning
            fun onCheckFailed() {
                runOnUiThread {
                    hideProgressIndicatorInternal()
                    showAlert(R.string.login_invalid_site_url, null)

                    capture.onResume()
                }
            }
        })
    }

    fun siteChanged(url: String) {
        // New base URL so need to enter login credentials again
        SecureSession.clearSession()
        Session.token = ""
        Session.baseUri = Uri.parse(url)
        Theme.clearDataForChangeSite()

        if (!Session.isLoggedIn()) {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        } else if (initialApp) {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)

            // Navigate to the store state once the MainActivity is showing
            Handler(Looper.getMainLooper()).postDelayed({
                val localIntent = Intent(Constants.MESSAGE_BROWSE_STORE)
                LocalBroadcastManager.getInstance(App.appContext!!).sendBroadcast(localIntent)
            }, 1000)
        } else {
            // MainActivity will already be showing
            val intent = Intent(Constants.MESSAGE_SITE_CHANGED)
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(intent)
        }
        // finish() runs on every route, so this screen never stays behind the next one.
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Only leave once a site has been set
                if (Session.baseUri != null) {
                    finish()
                }
            }
        }
        // super's result is returned whether or not the screen finished.
        return super.onOptionsItemSelected(item)
    }

    /**
     * The scanner is resumed and paused together with the activity, so the camera is used only
     * while this screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        capture.onResume()
    }

    override fun onPause() {
        super.onPause()
        capture.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        capture.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The capture state is saved here so that initializeFromIntent can restore it from
        // savedInstanceState in onCreate.
        capture.onSaveInstanceState(outState)
    }
}
