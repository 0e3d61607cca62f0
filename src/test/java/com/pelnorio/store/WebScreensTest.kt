/*
 * Exercises the WebView screens by calling their WebView client callbacks directly through
 * Robolectric shadows, feeding in console messages, URLs, file-chooser requests and download
 * starts. Assertions then read the started intents, permission requests, saved session values and
 * DownloadManager requests. Sign-up ends in a security-choice dialog: biometrics, a PIN or none.
 * Uploads ask for the camera before offering a chooser, and downloads wait for storage permission
 * before queueing a request with the page's cookies.
 */
package com.pelnorio.store

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import com.pelnorio.store.ui.web.WebFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadow.api.Shadow

class WebScreensTest : StoreTest() {
    private val base = "https://harbour.store.example"

    private fun Activity.webView(): WebView = findViewById(R.id.webView)

    /**
     * Assumes the nav host's first child fragment is the WebFragment; the !! and the cast throw
     * otherwise.
     */
    private fun webFragment(activity: FragmentActivity): WebFragment =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments[0] as WebFragment

    /**
     * Sets what BiometricManager reports, which decides whether the sign-up dialog offers the
     * touch ID row.
     */
    private fun biometrics(available: Boolean) =
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
            .setCanAuthenticate(available)

    /**
     * Feeds the page's email and password as "${store:...}:value" console messages, then the
     * success page URL. shouldOverrideUrlLoading must return true, so the WebView itself does not
     * load that URL; this step brings up the security dialog the callers read.
     */
    private fun registrationSucceeded(): SignUpActivity {
        Session.baseUri = Uri.parse(base)
        val signUp = launch<SignUpActivity>(Intent(app, SignUpActivity::class.java).putExtra("url", "$base/"))
        val webView = signUp.webView()
        assertEquals("$base/", shadowOf(webView).lastLoadedUrl)
        val console = shadowOf(webView).webChromeClient
        console.onConsoleMessage(android.webkit.ConsoleMessage("\${store:signUpEmail}:new@store.example", "", 1, android.webkit.ConsoleMessage.MessageLevel.LOG))
        console.onConsoleMessage(android.webkit.ConsoleMessage("\${store:signUpPassword}:pw", "", 1, android.webkit.ConsoleMessage.MessageLevel.LOG))
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "$base/registerSuccess.page"))
        return signUp
    }

    @Test
    fun signUpThenPinHandsTheNewAccountToThePinScreenAndReloadsHome() {
        Session.baseUri = Uri.parse(base)
        val main = launch<MainActivity>()
        // Main first loads "/store", so the later reload to "/home" shows up as a change of
        // lastLoadedUrl.
        main.webView().loadUrl("$base/store")
        biometrics(false)
        val signUp = registrationSucceeded()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.touchIdItem).visibility)
        // The new account's user name is saved before the user picks a security option.
        assertEquals("new@store.example", SecureSession.username)
        dialog.findViewById<View>(R.id.passcodeItem).performClick()
        idle()

        val pin = nextStarted(signUp)!!
        assertEquals(SecureCodeActivity::class.java.name, pin.component!!.className)
        // Type 0 is AppLock.ENABLE_PINLOCK, the create flow, and the new email and password ride
        // along for it to store.
        assertEquals(0, pin.getIntExtra("type", -1))
        assertEquals("new@store.example", pin.getStringExtra(USERNAME))
        assertEquals("pw", pin.getStringExtra(PASSWORD))
        assertTrue(signUp.isFinishing)
        assertEquals("$base/home", shadowOf(main.webView()).lastLoadedUrl)
    }

    @Test
    fun signUpWithBiometricsOrNone() {
        biometrics(true)
        registrationSucceeded()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.touchIdItem).performClick()
        // Choosing biometrics saves 16 as the secure type and keeps the new user name.
        assertEquals(16, SecureSession.secureType)
        assertEquals("new@store.example", SecureSession.username)

        // The session is cleared so the second sign-up starts without the first one's stored
        // values.
        SecureSession.clearSession()
        registrationSucceeded()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).findViewById<View>(R.id.cancelButton).performClick()
        // Cancelling saves 18 and turns automatic biometric login off.
        assertEquals(18, SecureSession.secureType)
        assertFalse(SecureSession.enableAutoBiometricLogin)
    }

    @Test
    fun infoOpensItsPageAndPurchasesBackStepsThroughHistory() {
        Session.baseUri = Uri.parse(base)
        // The relative "/aboutus" is resolved against Session.baseUri.
        val info = launch<InfoActivity>(Intent(app, InfoActivity::class.java).putExtra("url", "/aboutus"))
        assertEquals("$base/aboutus", shadowOf(info.webView()).lastLoadedUrl)

        val purchases = launch<PurchasesActivity>(Intent(app, PurchasesActivity::class.java).putExtra("url", "$base/account/purchases/show.page"))
        shadowOf(purchases.webView()).setCanGoBack(true)
        // With history available, back steps the WebView back once instead of finishing the
        // screen.
        purchases.onBackPressed()
        assertEquals(1, shadowOf(purchases.webView()).goBackInvocations)
        assertFalse(purchases.isFinishing)
    }

    @Test
    fun uploadAsksForTheCameraAndOffersTheGalleryOnlyWhenRefused() {
        Session.baseUri = Uri.parse(base)
        val main = launch<MainActivity>()
        val fragment = webFragment(main)
        var picked: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { picked = it }
        val chooser = shadowOf(main.webView()).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // Returning true means the fragment takes over the callback; its first step is asking for
        // the camera permission.
        assertTrue(chooser.onShowFileChooser(main.webView(), callback, params))
        idle()
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).lastRequestedPermission.requestedPermissions[0])

        // The denial is answered under request code 102, and the chooser then carries no initial
        // intents, so it offers only the gallery.
        fragment.onRequestPermissionsResult(102, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        val galleryOnly = shadowOf(main).nextStartedActivityForResult
        assertNull(galleryOnly.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        // A cancelled result under code 100 leaves picked null.
        fragment.onActivityResult(100, Activity.RESULT_CANCELED, null)
        assertNull(picked)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Registering a handler for ACTION_IMAGE_CAPTURE makes a camera app resolvable, which the
        // chooser needs before it adds a camera option.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        chooser.onShowFileChooser(main.webView(), callback, params)
        val withCamera = shadowOf(main).nextStartedActivityForResult.intent
        val camera = withCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        // The camera intent's output URI comes from the app's FileProvider authority.
        assertEquals("com.pelnorio.customer.VantageStrata.fileprovider",
            (camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT) as Uri?)!!.authority)
        fragment.onActivityResult(100, Activity.RESULT_OK, null)
        // With no data in the result, the single URI handed back is a file: URI ending in ".jpg".
        assertTrue(picked!!.single().toString().let { it.startsWith("file:") && it.endsWith(".jpg") })
    }

    @Test
    fun downloadWaitsForStorageThenSendsThePageCookies() {
        Session.baseUri = Uri.parse(base)
        val main = launch<MainActivity>()
        val file = "$base/receipts/1.pdf"
        CookieManager.getInstance().setCookie(file, "SESSION=abc")
        // Starting a download without storage permission only asks for WRITE_EXTERNAL_STORAGE.
        shadowOf(main.webView()).downloadListener.onDownloadStart(file, "agent", "attachment; filename=1.pdf", "application/pdf", 10)
        idle()
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).lastRequestedPermission.requestedPermissions[0])

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The grant arrives under request code 101; only then is one DownloadManager request
        // queued.
        webFragment(main).onRequestPermissionsResult(101, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // Takes the request stored under id 0 or 1, whichever exists first.
        val request = shadowOf((0L..1L).firstNotNullOf { downloads.getRequest(it) })
        assertEquals(Uri.parse(file), request.uri)
        // The request carries a "cookie" header holding CookieManager's cookies for the file's
        // URL.
        assertTrue(request.requestHeaders.any { it.first == "cookie" && it.second.contains("SESSION=abc") })
    }
}
