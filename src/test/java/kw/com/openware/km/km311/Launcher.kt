package kw.com.openware.km.km311

import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start on this machine (see README): MainActivity launched in Robolectric, the Android host
 * here, as the launcher starts it; prints what the WebView loaded and what shows. Not a test: surefire
 * runs it only when named with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    companion object {
        /** Starts MainActivity through the launcher intent of the app's package, as the launcher does. */
        fun launchMainActivity(): MainActivity {
            val intent = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID)!!
            assertEquals(MainActivity::class.java.name, intent.component?.className)
            return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        }
    }

    @Test
    fun start() {
        val webView = launchMainActivity().findViewById<WebView>(R.id.web_view)
        println("WebView loaded: ${shadowOf(webView).lastLoadedUrl ?: "nothing"}")
        println("Showing: ${if (webView.visibility == View.VISIBLE) "WebView" else "splash"}")
    }
}
