package kw.com.openware.km.km311

import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.google.android.material.R as MaterialR

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun clearConfig() {
        System.clearProperty("remoteconfig.url")
    }

    /** Starts the activity as the launcher does, with the given Remote Config JSON, or with no config to fetch. */
    private fun launch(config: String? = """{"App_URL": "https://portal.test/app"}"""): MainActivity {
        config?.let { System.setProperty("remoteconfig.url", folder.newFile().apply { writeText(it) }.toURI().toString()) }
        val intent = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID)!!
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun MainActivity.webView(): WebView = findViewById(R.id.web_view)

    private fun MainActivity.splash(): View = findViewById(R.id.iv_splashscreen)

    private fun MainActivity.snackbarText(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return findViewById<TextView>(MaterialR.id.snackbar_text)?.text?.toString()
    }

    private fun MainActivity.clickSnackbarAction(label: Int) {
        val action = findViewById<TextView>(MaterialR.id.snackbar_action)
        assertEquals(getString(label), action.text.toString())
        action.performClick()
    }

    @Test
    fun launchShowsSplashAndSetsUpWebView() {
        val activity = launch()
        val webView = activity.webView()

        assertEquals(View.VISIBLE, activity.splash().visibility)
        assertNotEquals(View.VISIBLE, webView.visibility)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals("Android WebView", webView.settings.userAgentString)
        assertSame(activity, shadowOf(webView).onCreateContextMenuListener)
    }

    @Test
    fun portalAddressComesFromFetchedConfigElseDefaults() {
        val fetched = shadowOf(launch().webView()).lastLoadedUrl
        assertTrue(fetched, fetched.matches(Regex("""https://portal\.test/app\?requestTime=\d{8}_\d{6}""")))

        val byDefault = shadowOf(launch("{}").webView()).lastLoadedUrl
        assertTrue(byDefault, byDefault.matches(Regex("""https://portal\.example/\?requestTime=\d{8}_\d{6}""")))
    }

    @Test
    fun failedFetchLoadsNothingAndKeepsSplash() {
        val activity = launch(config = null)

        assertNull(shadowOf(activity.webView()).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.splash().visibility)
    }

    @Test
    fun pageFinishedShowsWebViewAndFailedPageOffersRetry() {
        val activity = launch()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        val url = shadowOf(webView).lastLoadedUrl

        client.onPageFinished(webView, url)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, activity.splash().visibility)
        assertNull(activity.snackbarText())

        client.onReceivedError(webView, mainFrameRequest(url), hostLookupError())
        client.onPageFinished(webView, url)
        assertEquals(View.INVISIBLE, webView.visibility)
        assertEquals(View.VISIBLE, activity.splash().visibility)
        assertEquals(activity.getString(R.string.msg_failed_load), activity.snackbarText())

        activity.clickSnackbarAction(R.string.btn_retry)
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    private fun mainFrameRequest(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun hostLookupError() = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }
}
