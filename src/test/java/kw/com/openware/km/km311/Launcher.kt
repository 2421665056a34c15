package kw.com.openware.km.km311

import android.view.View
import android.webkit.WebView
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

    @Test
    fun start() {
        val intent = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        println("WebView loaded: ${shadowOf(webView).lastLoadedUrl ?: "nothing"}")
        println("Showing: ${if (webView.visibility == View.VISIBLE) "WebView" else "splash"}")
    }
}
