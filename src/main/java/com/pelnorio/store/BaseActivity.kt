/*
 * Gives every activity shared session wiring, network monitoring and colour theming. Each instance
 * registers its own ConnectivityReceiver in onCreate and unregisters it in onDestroy. The static
 * Session and SecureSession contexts are pointed at this activity at creation, start and resume.
 * When the connection changes, the status bar turns red, and the activity either refreshes through
 * a local broadcast or opens OfflineActivity. applyTheme colours the window, action bar, home icon
 * and navigation drawer from Theme, and a tagged LoadingDialogFragment serves as the progress
 * indicator.
 */
package com.pelnorio.store

import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.navigation.NavigationView
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import com.pelnorio.store.models.Theme
import com.pelnorio.store.utils.ConnectivityReceiver
import com.pelnorio.store.utils.Constants
import com.pelnorio.store.view.LoadingDialogFragment

open class BaseActivity : AppCompatActivity(),
    ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * Null until onCreate registers it; onDestroy unregisters only a receiver that exists.
     */
    private var networkChangeReceiver: ConnectivityReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Repeated in onStart and onResume, so the shared contexts move back to this activity when
        // it returns to the foreground after another activity has taken them.
        Session.context = this
        SecureSession.setContext(this)
        val filterNetwork = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        networkChangeReceiver = ConnectivityReceiver(this)
        registerReceiver(networkChangeReceiver, filterNetwork)
    }

    override fun onResume() {
        super.onResume()
        Session.context = this
        SecureSession.setContext(this)
        // The static listener is reassigned to whichever activity resumed last.
        ConnectivityReceiver.connectivityReceiverListener = this
        // The connection may have changed while paused, so the status bar colour is refreshed on
        // every resume.
        showOfflineWarning(ConnectivityReceiver.isNetworkAvailable(this))
    }

    override fun onStart() {
        super.onStart()
        Session.context = this
        SecureSession.setContext(this)
    }

    /**
     * If listener is null, the OK button only closes the dialog.
     */
    protected fun showAlert(message: Int, listener: DialogInterface.OnClickListener?) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .show()
    }

    protected fun showAlert(message: String, listener: DialogInterface.OnClickListener?) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .show()
    }

    // Back presses are ignored unless a subclass handles them
    override fun onBackPressed() {
    }

    /**
     * A fragment already holding the tag is reused and keeps its first message, so messageResId
     * only matters when none exists. The isAdded check stops repeated calls from showing a second
     * dialog.
     */
    protected fun showProgressIndicatorInternal(messageResId: Int) {
        var dialogFragment = findLoadingDialogFragment()
        if (dialogFragment == null) {
            val message = getString(messageResId)
            dialogFragment = LoadingDialogFragment.newInstance(message)
        }
        if (!dialogFragment!!.isAdded) {
            dialogFragment.show(supportFragmentManager, LoadingDialogFragment.getTAG())
        }
    }

    /**
     * Does nothing when no loading dialog is present.
     */
    protected fun hideProgressIndicatorInternal() {
        val dialogFragment = findLoadingDialogFragment()
        dialogFragment?.dismiss()
    }

    private fun findLoadingDialogFragment(): LoadingDialogFragment? {
        val existingFragment =
            supportFragmentManager.findFragmentByTag(LoadingDialogFragment.getTAG())
        return if (existingFragment != null) {
            existingFragment as LoadingDialogFragment
        } else null
    }

    /**
     * Without an action bar the title is ignored. Otherwise the span covers the whole text, so the
     * whole title takes Theme.navigationBarTextColor.
     */
    override fun setTitle(title: CharSequence) {
        val actionBar = supportActionBar
        if (actionBar != null) {
            val spannableString = SpannableString(title)
            spannableString.setSpan(
                ForegroundColorSpan(Theme.navigationBarTextColor),
                0,
                spannableString.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            actionBar.title = spannableString
        }
    }

    /**
     * Icon choice, for example: BaseWebActivity passes !isTaskRoot, so a pushed screen gets the
     * close icon and the task root gets the menu icon. The back icon appears only when the screen
     * is neither closeable nor the root, and is not MainActivity.
     */
    open fun applyTheme(isCloseable: Boolean) {
        val window = this.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Theme.statusBarBackgroundColor
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(ColorDrawable(Theme.navigationBarBackgroundColor))
            val spannableString = SpannableString(actionBar.title)
            spannableString.setSpan(
                ForegroundColorSpan(Theme.navigationBarTextColor),
                0,
                spannableString.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            actionBar.title = spannableString
            val icon = when {
                isCloseable -> {
                    resources.getDrawable(R.drawable.ic_close)
                }
                isTaskRoot || this is MainActivity -> {
                    resources.getDrawable(R.drawable.ic_menu)
                }
                else -> {
                    resources.getDrawable(R.drawable.ic_back)
                }
            }

            // The icon is tinted only when the drawable resolved.
            if (icon != null) {
                icon.setColorFilter(Theme.menuColor, PorterDuff.Mode.SRC_ATOP)
                actionBar.setHomeAsUpIndicator(icon)
            }
            // This sets the status bar again, to statusBarBackgroundColor online or the offline
            // colour. It only happens when an action bar exists.
            showOfflineWarning(ConnectivityReceiver.isNetworkAvailable(this))
        }

        // Only layouts with a nav_view get the drawer colours; everything else skips this block.
        val drawerLayout = findViewById<NavigationView>(R.id.nav_view)
        if (drawerLayout != null) {
            drawerLayout.getHeaderView(0).setBackgroundColor(Theme.menuBackgroundColor)
            drawerLayout.setBackgroundColor(Theme.menuBackgroundColor)
            drawerLayout.itemTextColor = ColorStateList.valueOf(Theme.menuItemColor)
        }
    }

    /**
     * OfflineActivity is excluded, so losing the connection while it is showing does not open a
     * second copy.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        showOfflineWarning(isConnected)

        // A refresh happens only on reconnect; a loss opens the offline screen.
        if (isConnected) {
            refresh()
        } else if (this !is OfflineActivity) {
            startActivity(Intent(this, OfflineActivity::class.java))
        }
    }

    /**
     * Sent only through LocalBroadcastManager, so just receivers registered in this process for
     * MESSAGE_NETWORK_CONNECTED react. Subclasses may override this to refresh directly.
     */
    open fun refresh() {
        val intent = Intent(Constants.MESSAGE_NETWORK_CONNECTED)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * For example, a lost connection paints the status bar offline_red until a later call passes
     * true.
     */
    private fun showOfflineWarning(isConnected: Boolean) {
        setStatusBarColor(
            if (isConnected) Theme.statusBarBackgroundColor else
                ContextCompat.getColor(this, R.color.offline_red))
    }

    /**
     * statusBarColor takes effect only when the translucent flag is cleared and system bar
     * backgrounds are drawn, so both flags are set on every call.
     */
    private fun setStatusBarColor(color: Int) {
        val window: Window = window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
    }

    /**
     * Matches the registration made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        networkChangeReceiver?.let { unregisterReceiver(it) }
    }
}
