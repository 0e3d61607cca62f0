package com.pelnorio.store.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.pelnorio.store.SplashScreenActivity
import com.pelnorio.store.server.StoreServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, its host here: launches SplashScreenActivity, then each
 * screen the app starts, printing its activity, title and visible texts and saving a PNG of it
 * under target/screens. With -Dstore.remote, Remote Config's base_url points at the store server
 * stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Created on construction, relative to the working directory.
     */
    private val screens = File("target/screens").apply { mkdirs() }
    /**
     * Numbers the PNG files and caps the loop; shown dialogs count too, so fewer than 8 activities
     * may be visited.
     */
    private var count = 0

    @Test
    fun start() {
        // The same single account the unit tests use, so the chain can sign in.
        val server = StoreServer(mapOf("shopper@store.example" to StoreServer.Account("secret", "Sam", "Shopper"))).start()
        println("Store server stand-in: ${server.baseUrl}")
        // Without -Dstore.remote, Remote Config keeps its defaults and the splash screen decides
        // the route alone.
        if (System.getProperty("store.remote") != null) System.setProperty("remote_config.base_url", server.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = Intent(app, SplashScreenActivity::class.java)
        // The cap is checked before each launch against screens already shown, so a splash, a
        // login and one dialog leave count at 3.
        while (intent != null && count < 8) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            idle()
            // Prefers the support action bar's title and falls back to the window title.
            show(activity.javaClass.simpleName, (activity as? androidx.appcompat.app.AppCompatActivity)?.supportActionBar?.title ?: activity.title, activity.window.decorView)
            (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.filterIsInstance<DialogFragment>()
                ?.forEach { dialog -> dialog.dialog?.window?.let { show(dialog.javaClass.simpleName, "", it.decorView) } }
            // A screen that starts nothing returns null here and ends the chain.
            intent = shadowOf(activity).nextStartedActivity
        }
        server.stop()
    }

    private fun idle() {
        // Twenty rounds of idle plus a 50 ms sleep give background work about a second to post
        // back to the main looper.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun show(name: String, title: CharSequence?, view: View) {
        // count is incremented before formatting, so the first file is
        // "01-SplashScreenActivity.png".
        val file = File(screens, "%02d-%s.png".format(++count, name))
        println("== $name  title: \"$title\"")
        texts(view).forEach { println("   $it") }
        // createBitmap rejects zero sizes, so an unmeasured view still yields a 1 by 1 bitmap.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   saved ${file.path}")
    }

    /**
     * Walks depth first; a view that is not VISIBLE hides its whole subtree, and blank texts are
     * dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
