/*
 * Hosts the app's main screen: a navigation drawer and a WebFragment inside a navigation host that
 * loads pages under Session.baseUri. Other parts of the app drive it through local broadcasts,
 * registered in onCreate and unregistered in onDestroy. Most receivers switch to the UI thread to
 * reload the page, navigate, or rebuild the drawer from JSON. VIEW intents carrying a link
 * parameter set Session.baseUri, clear the token and store deepLinkPath; the login,
 * sign-up-success and site-changed receivers then load that path instead of the home page. Drawer
 * selections go through handleActionUrl and handleUri, which open other activities for known paths
 * and load the rest in the web view.
 */
package com.pelnorio.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.Navigation
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.google.android.material.navigation.NavigationView
import com.pelnorio.store.extensions.baseUrl
import com.pelnorio.store.extensions.setDrawableColor
import com.pelnorio.store.models.Session
import com.pelnorio.store.ui.web.WebFragment
import com.pelnorio.store.ui.web.WebViewModel
import com.pelnorio.store.utils.Constants
import com.pelnorio.store.utils.RemoteConfigHelper
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

@Suppress("DEPRECATION")
class MainActivity : BaseWebActivity() {
    private var mAppBarConfiguration: AppBarConfiguration? = null
    private var mRunningTask: AsyncTask<Any?, Any?, String?>? = null
    private var menu: Menu? = null
    private var imageView: ImageView? = null
    private var homeTextView: TextView? = null
    private var logoutTextView: TextView? = null
    private var emptyView: View? = null
    private var titleTextView: TextView? = null
    /**
     * Starts out GONE in onCreate and is shown only by updateNavHeader, once the session has a
     * display name.
     */
    var navHeaderView: View? = null
    var drawerLayout: DrawerLayout? = null
    /**
     * Path of a pending deep link, such as "/store/item". getDeepLinkData sets it and
     * reloadDeepLinkPathAuthorized clears it after loading it.
     */
    private var deepLinkPath: String? = null

    /**
     * Maps each drawer item built from the menu JSON to its action URL. It is cleared and refilled
     * on every menu broadcast, so lookups in the item listener use the current items.
     */
    private val menuHashMap = HashMap<MenuItem, String>()

    /**
     * After a login broadcast, loads the pending deep link if there is one and otherwise the home
     * page.
     */
    private val messageReceiverLogin: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            runOnUiThread {
                reloadHomeAuthorized()
            }
        }
    }

    /**
     * Sign-up success is treated exactly like a login.
     */
    private val messageReceiverSignUpSuccess: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            runOnUiThread {
                reloadHomeAuthorized()
            }
        }
    }

    private fun reloadDeepLinkPathAuthorized() {
        updateNavHeader()
        currentFragment()?.loadUrl(Session.baseUri.toString() + deepLinkPath)
        deepLinkPath = null
    }

    /**
     * A pending deep link takes precedence over Session.homePage. Both branches refresh the drawer
     * header first.
     */
    private fun reloadHomeAuthorized() {
        if (deepLinkPath != null) {
            reloadDeepLinkPathAuthorized()
        } else {
            updateNavHeader()
            currentFragment()?.loadUrl(Session.baseUri.toString() + Session.homePage)
        }
    }

    /**
     * This only ever reveals the header. An empty or missing display name leaves it as it is, so
     * it stays hidden until a name exists.
     */
    private fun updateNavHeader() {
        if (!TextUtils.isEmpty(Session.getDisplayName())) {
            titleTextView!!.text = Session.getDisplayName()
            navHeaderView?.visibility = View.VISIBLE
        }
    }

    /**
     * Any finished page hides the placeholder view that the site-changed receiver shows.
     */
    override fun onPageFinished(url: String, webView: WebView, webViewModel: WebViewModel) {
        if (emptyView != null) emptyView!!.visibility = View.GONE
    }

    /**
     * Unlike reloadHomeAuthorized, this receiver keeps deepLinkPath set, so a later login loads
     * the same path again. The placeholder stays visible until onPageFinished hides it.
     */
    private val messageReceiverSiteChanged: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            runOnUiThread {
                if (TextUtils.isEmpty(deepLinkPath)) {
                    currentFragment()?.loadUrl(Session.baseUri.toString() + Session.homePage)
                } else {
                    currentFragment()?.loadUrl(Session.baseUri.toString() + deepLinkPath)
                }
                emptyView?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Loads the fixed "/store" path on the current site.
     */
    private val messageReceiverBrowseStore: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            runOnUiThread {
                currentFragment()?.loadUrl(Session.baseUri.toString() + "/store")
            }
        }
    }

    /**
     * Opens LoginActivity, clears the session and then finishes this activity, so after a logout
     * the login screen is what remains.
     */
    private val messageReceiverLogout: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            runOnUiThread {
                val intent = Intent(context, LoginActivity::class.java)
                startActivity(intent)
                Session.clearSession()
                finish()
            }
        }
    }
    private val messageReceiverSignUp: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Each sign-up broadcast navigates to sign-up 100 ms later, on the main thread.
            Handler(Looper.getMainLooper()).postDelayed({ navigateSignUp("/") }, 100)
        }
    }

    /**
     * Rebuilds the drawer from the "VALUE" extra, which is read as
     * {"menu":[{"name":…,"items":[{"name":…,"url":…}]}]}. For example, one section with two items
     * gives one submenu with two entries and two map entries. Because the menu is cleared first, a
     * JSON error partway through keeps only the sections already added.
     */
    private val messageReceiverMenu: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            runOnUiThread {
                menu!!.clear()
                menuHashMap.clear()
                updateNavHeader()
                val s = intent.getStringExtra("VALUE")
                try {
                    //Root JSONObject containing the menu JSONArray
                    val jsonRootObject = JSONObject(s)

                    //Get the instance of JSONArray that contains JSONObjects
                    val jsonArray = jsonRootObject.getJSONArray("menu")

                    //Iterate the jsonArray and add a sub_menu for each JSONObject
                    for (i in 0 until jsonArray.length()) {
                        //Select sub_menu
                        val jsonObject = jsonArray.getJSONObject(i)
                        val menuName = jsonObject.getString("name")

                        //Create sub_menu
                        val subMenuItem = menu!!.addSubMenu(menuName)
                        // Select Items of menu
                        val subArray = jsonObject.getJSONArray("items")

                        //Iterate select item array
                        for (j in 0 until subArray.length()) {
                            val item = subArray.getJSONObject(j)
                            val submenuItem = subMenuItem.add(item.getString("name"))
                            val url = item.getString("url")
                            // The key is the MenuItem instance returned by add, which is the same
                            // object the selection listener later receives.
                            menuHashMap[submenuItem] = url
                        }
                    }
                } catch (e: JSONException) {
                    // Malformed JSON is only logged, and the drawer keeps whatever was built
                    // before the error.
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the views exist and passes reload false, so no site-changed broadcast is
        // sent here. Only Session and deepLinkPath change, or LoginActivity is started to pick a
        // site.
        getDeepLinkData(intent, false)
        setContentView(R.layout.activity_main)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        drawerLayout = findViewById(R.id.drawer_layout)
        emptyView = findViewById(R.id.emptyView)

        val navigationView: NavigationView = findViewById(R.id.nav_view)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = AppBarConfiguration.Builder(
                R.id.nav_home)
                .setDrawerLayout(drawerLayout)
                .build()
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration!!)
        NavigationUI.setupWithNavController(navigationView, navController)
        menu = navigationView.menu
        // The drawer starts empty. Its items come only from menu broadcasts.
        menu!!.clear()

        Log.d("cvt", "MainActivity onCreate")

        // Seven receivers are registered here, and onDestroy unregisters every one of them.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiverLogin,
                IntentFilter(Constants.MESSAGE_LOGIN))
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiverLogout,
                IntentFilter(Constants.MESSAGE_LOGOUT))
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiverMenu,
                IntentFilter(Constants.MESSAGE_MENU))
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiverSignUp,
                IntentFilter(Constants.MESSAGE_SIGN_UP))
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiverSiteChanged,
                IntentFilter(Constants.MESSAGE_SITE_CHANGED))
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiverBrowseStore,
                IntentFilter(Constants.MESSAGE_BROWSE_STORE))
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiverSignUpSuccess,
                IntentFilter(Constants.MESSAGE_SIGN_UP_SUCCESS))

        title = ""
        applyTheme(!isTaskRoot)

        // Navigation drawer header
        navHeaderView = navigationView.getHeaderView(0)
        imageView = navHeaderView?.findViewById(R.id.imageView)
        titleTextView = navHeaderView?.findViewById(R.id.navName)
        // The name view is shown, but its container header stays GONE until updateNavHeader finds
        // a display name.
        titleTextView!!.visibility = View.VISIBLE

        logoutTextView = navHeaderView?.findViewById(R.id.logoutTextView)
        logoutTextView?.setDrawableColor(R.color.lightGrey)
        // Logout goes through the server first (see onLogout) and does not broadcast directly.
        logoutTextView?.setOnClickListener {
            onLogout()
        }

        homeTextView = navHeaderView?.findViewById(R.id.homeTextView)
        homeTextView?.setDrawableColor(R.color.lightGrey)
        // Closes the drawer and loads the home page in the current fragment without navigating.
        homeTextView?.setOnClickListener {
            drawerLayout?.closeDrawer(GravityCompat.START)
            currentFragment()?.loadUrl(Session.baseUri.toString() + Session.homePage)
        }
        navHeaderView?.visibility = View.GONE

        navigationView.bringToFront()
        // Each selection closes the drawer and passes the item's mapped URL to handleActionUrl.
        // Returning true marks the item as the selected one.
        navigationView.setNavigationItemSelectedListener { menuItem ->
            Log.d("menu", "" + menuItem.title + " -> " + menuHashMap[menuItem])
            menuItem.isChecked = true
            drawerLayout?.closeDrawer(GravityCompat.START)
            drawerLayout?.closeDrawers()
            handleActionUrl(menuHashMap[menuItem]!!)
            true
        }

        Log.d("cvt", "MainActivity onCreated")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Passes reload true, so a deep link arriving while the activity runs broadcasts a site
        // change and reloads the web view.
        getDeepLinkData(intent, true)
    }

    private fun getDeepLinkData(intent: Intent?, reload: Boolean) {
        if (intent != null && intent.action != null && intent.action == Intent.ACTION_VIEW) {
            intent.data?.host?.let { host ->
                if (host == "links.store.example" && intent.data!!.scheme != null && intent.data!!.scheme == "https") {
                    val targetURL = intent.data!!.getQueryParameter("link")
                    // A missing or malformed link leaves the intent as an ordinary start.
                    val targetURLDetail = try { URL(targetURL) } catch (e: MalformedURLException) { return }
                    deepLinkPath = targetURLDetail.path
                    // Replaces the intent's extras with an empty bundle once the link has been
                    // read.
                    intent.replaceExtras(Bundle())
                    // 1. If the available sites contain this deeplink => switch
                    if (checkListSiteContainDeeplink(targetURLDetail)) {
                        updateDeepLink(targetURLDetail, reload)
                    } else {
                        // 2. Otherwise => show site picker
                        changeSite(true)
                    }
                }
            }
        }
    }

    /**
     * Finds the picker by the same tag that showSitePicker uses, so at most one tagged picker
     * stays shown.
     */
    private fun dismissShowingPicker() {
        val prev =
                supportFragmentManager.findFragmentByTag("SitePickerDialogFragment") ?: return
        if (prev is SitePickerDialogFragment) {
            prev.dismiss()
        }
    }

    /**
     * Choosing a site applies its URL through updateDeepLink with the same reload flag the caller
     * passed.
     */
    private fun showSitePicker(isCancelable: Boolean, reload: Boolean) {
        // Dismiss if it's showing
        dismissShowingPicker()
        val newSitePickerDialogFragment = SitePickerDialogFragment.newInstance(
                { site -> updateDeepLink(URL(site.url), reload) },
                isCancelable
        )
        newSitePickerDialogFragment.show(supportFragmentManager, "SitePickerDialogFragment")
    }

    /**
     * Compares the site url with the link's baseUrl() by exact string equality. An empty site list
     * returns false, which sends getDeepLinkData to changeSite(true).
     */
    private fun checkListSiteContainDeeplink(targetURLDetail: URL): Boolean {
        val availableSites = RemoteConfigHelper.getAvailableSites()
        for (site in availableSites) {
            if (site.url == targetURLDetail.baseUrl()) {
                return true
            }
        }
        return false
    }

    /**
     * Switching the base URI also empties the token, so the user must log in again on the new
     * site. With reload, the site-changed receiver then loads the deep link or the home page.
     */
    private fun updateDeepLink(targetURLDetail: URL, reload: Boolean) {
        // update new domain for session
        Session.baseUri = Uri.parse(targetURLDetail.baseUrl())
        // Logout
        Session.token = ""
        if (reload) {
            val siteChangedIntent = Intent(Constants.MESSAGE_SITE_CHANGED)
            LocalBroadcastManager.getInstance(this).sendBroadcast(siteChangedIntent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the header in case the display name was set while another activity was in
        // front.
        updateNavHeader()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // When the fragment does not consume back, the user is sent to the launcher's home screen.
        if (!currentFragment()!!.onBackPressed()) {
            val startMain = Intent(Intent.ACTION_MAIN)
            startMain.addCategory(Intent.CATEGORY_HOME)
            startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(startMain)
        }
    }

    /**
     * Takes the first child of the navigation host fragment and casts it to WebFragment. Any
     * failure, such as no host, no children or another fragment type, is logged and gives null,
     * which turns callers' ?.loadUrl into a no-op.
     */
    private fun currentFragment(): WebFragment? {
        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment)
        return try {
            navHostFragment?.childFragmentManager?.fragments?.get(0) as WebFragment
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    private fun handleActionUrl(url: String) {
        when (url) {
            "" -> {
                val logoutIntent = Intent(Constants.MESSAGE_LOGOUT)
                LocalBroadcastManager.getInstance(this).sendBroadcast(logoutIntent)
                return
            }
            "#HOME#" -> {
                showHomePage()
                return
            }
            "#CHANGE_SITE#" -> {
                changeSite(false)
                return
            }
        }
        if (!handleUri(Uri.parse(url))) {
            currentFragment()?.loadUrl(if (url.startsWith("http://") || url.startsWith("https://"))url else Session.baseUri.toString() + url)
        }
    }

    /**
     * Returns true when the path is handled by another screen, so handleActionUrl does not load
     * it. "/" always returns true but pushes SignUp only when the session is not logged in. Query
     * and host are ignored, so "/terms.html" on any site opens Info.
     */
    override fun handleUri(uri: Uri): Boolean {
        val path = uri.path ?: return false
        Log.i("tag", "path = $path")
        when (path) {
            "/store/requireslogin.page", "/login/login.page" -> {
                pushActivity("Login", uri)
                return true
            }
            "/aboutus" -> {
                pushActivity("Info", uri)
                return true
            }
            "/" -> {
                if (!Session.isLoggedInAuth0) pushActivity("SignUp", uri)
                return true
            }
            "/terms.html" -> {
                pushActivity("Info", uri)
                return true
            }
            "/password/forgotten.page" -> {
                pushActivity("ResetPassword", uri)
                return true
            }
            "/account/purchases/show.page" -> {
                pushActivity("Purchases", uri)
                return true
            }
            else -> {
                return false
            }
        }
    }

    /**
     * The url argument reaches the destination through the "url" bundle key.
     */
    private fun navigateHome(url: String) {
        val bundle = Bundle()
        bundle.putString("url", url)
        Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.nav_home, bundle)
    }

    private fun navigateSignUp(url: String) {
        val bundle = Bundle()
        bundle.putString("url", url)
        Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.nav_sign_up, bundle)
    }

    /**
     * Passes Session.homePage as the destination's "url" argument.
     */
    private fun showHomePage() {
        val bundle = Bundle()
        bundle.putString("url", Session.homePage)
        Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.nav_home, bundle)
    }

    private fun changeSite(forceShowSitePicker: Boolean) {
        val intent = Intent(this, LoginActivity::class.java)
        // The boolean extra tells LoginActivity whether to show its site picker immediately.
        intent.putExtra(FORCE_SHOW_SITE_PICKER, forceShowSitePicker)
        this.startActivity(intent)
    }

    private fun onLogout() {
        showProgressIndicatorInternal(R.string.login_logout_progress_message)
        // Any response, including an error status, closes the body and then broadcasts logout.
        // Only a network failure leaves the session in place, and then just the progress indicator
        // is removed.
        Session.logout(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                hideProgressIndicatorInternal()
            }
            override fun onResponse(call: Call, response: Response) {
                hideProgressIndicatorInternal()
                response.close()
                runOnUiThread {
                    val logoutIntent = Intent(Constants.MESSAGE_LOGOUT)
                    LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcast(logoutIntent)
                }
            }
        })
    }

    override fun onDestroy() {
        if (mRunningTask != null) {
            // Cancels the task only if one was assigned.
            mRunningTask!!.cancel(true)
        }
        // Unregisters the same seven receivers registered in onCreate before the activity is torn
        // down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiverLogin)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiverLogout)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiverMenu)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiverSignUp)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiverSiteChanged)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiverBrowseStore)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiverSignUpSuccess)
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // Lets the navigation controller handle up first, and falls back to the default behaviour
        // when it cannot.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration!!)
                || super.onSupportNavigateUp()
    }
}
