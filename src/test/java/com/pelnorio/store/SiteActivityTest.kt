/*
 * Tests the store-picking screen. Text sent with the keyboard's Done action, or a scanned barcode,
 * is checked against a server. A reachable site becomes Session.baseUri, the old session,
 * credentials and theme are cleared, and login opens. Malformed or unreachable input raises the
 * invalid-site alert and keeps the camera scanner running. The onboarding help dialog shows on the
 * first launch only and later only from the help icon.
 */
package com.pelnorio.store

import android.Manifest
import android.content.Context
import android.hardware.Camera
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import com.pelnorio.store.models.Theme
import com.pelnorio.store.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog

class SiteActivityTest : StoreTest() {

    /**
     * Calling onEditorAction with IME_ACTION_DONE fires the field's editor-action handling the
     * same way the keyboard's Done key does.
     */
    private fun type(activity: SiteActivity, text: String) {
        val field = activity.findViewById<EditText>(R.id.siteEditText)
        field.setText(text)
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    @Test
    fun typedStoreBecomesTheBaseUriAndOpensLogin() {
        val server = storeServer()
        // Old base URI, token, credentials and menu colour are seeded so the test can show that
        // picking a site resets each of them.
        Session.baseUri = android.net.Uri.parse("https://old.store.example")
        Session.token = "old"
        SecureSession.saveUsernameAndPassword(STORE_USER, STORE_PASSWORD)
        Theme.loadColorFromWebData(org.json.JSONObject("""{"style":{"menuColor":"#123456"}}"""))
        val activity = launch<SiteActivity>()

        // A path is appended to the server's address; the assertion below expects only scheme,
        // host and port to survive, so "/some/page" is dropped.
        type(activity, server.baseUrl + "/some/page")
        waitFor { activity.isFinishing }

        assertEquals(server.baseUrl, Session.baseUri.toString())
        assertEquals("", Session.token)
        assertNull(SecureSession.username)
        // The saved theme file no longer holds the old menu colour "#123456".
        assertFalse(Utils.read("theme.json")!!.contains("#123456"))
        assertEquals(LoginActivity::class.java.name, nextStarted(activity)!!.component!!.className)
    }

    @Test
    fun scannedCodeIsCheckedLikeTypedText() {
        val server = storeServer()
        val activity = launch<SiteActivity>()
        // The scanned text is padded with spaces, and the field must show it trimmed.
        activity.returnResultBarCode(BarcodeResult(Result(" ${server.baseUrl} ", null, null, BarcodeFormat.QR_CODE), null))
        assertEquals(server.baseUrl, activity.findViewById<EditText>(R.id.siteEditText).text.toString())
        waitFor { activity.isFinishing }
        assertEquals(server.baseUrl, Session.baseUri.toString())
    }

    @Test
    fun malformedOrUnreachableSiteGivesTheInvalidSiteAlertAndScanningGoesOn() {
        // Granting the camera and registering one camera lets the barcode view open a camera
        // instance, which the assertion below checks survives the alert.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val activity = launch<SiteActivity>()
        // Resetting dialogs drops the onboarding help dialog, so dialogMessage sees only the site
        // alert.
        ShadowDialog.reset()
        type(activity, "not a store")
        // The malformed text is refused at once, without waitFor.
        assertEquals(activity.getString(R.string.login_invalid_site_url), dialogMessage())
        assertNotNull(activity.findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner).barcodeView.cameraInstance)

        ShadowDialog.reset()
        // A well-formed loopback address that the test expects to fail to connect; its alert
        // arrives later, hence waitFor.
        type(activity, "http://127.0.0.1:1")
        waitFor { dialogMessage() == activity.getString(R.string.login_invalid_site_url) }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun helpShowsOnceThenFromTheIcon() {
        val first = launch<SiteActivity>()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(app.getSharedPreferences(ON_BOARDING_DONE_PREF_NAME, Context.MODE_PRIVATE).getBoolean(ON_BOARDING_DONE_PREF_KEY_NAME, false))
        ShadowDialog.getLatestDialog().dismiss()
        first.finish()

        ShadowDialog.reset()
        val second = launch<SiteActivity>()
        assertNull(ShadowDialog.getLatestDialog())
        second.findViewById<ImageView>(R.id.helpImageView).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
