/*
 * Robolectric tests that start MainActivity as the launcher does, then drive its WebView,
 * WebViewClient, WebChromeClient, context menu and back handling by calling the shadowed callbacks
 * directly. Each test starts through launch, which points the system property "remoteconfig.url"
 * at a temporary JSON file so that FirebaseRemoteConfig.fetchAndActivate reads it, and clearConfig
 * removes the property after every test. Snackbar text and actions are read back through the
 * Material snackbar ids after idling the main looper. Permission answers are fed in by hand
 * through onRequestPermissionsResult, using the request the shadow activity recorded last.
 */
package kw.com.openware.km.km311

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.android.internal.view.menu.ContextMenuBuilder
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWebView
import com.google.android.material.R as MaterialR

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * TemporaryFolder deletes the config files written by launch once each test ends.
     */
    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun clearConfig() {
        // System properties live for the whole JVM, so without this step a later launch(config =
        // null) would still find an earlier test's file, and its fetch would succeed.
        System.clearProperty("remoteconfig.url")
    }

    /** Starts the activity as the launcher does, with the given Remote Config JSON, or with no config to fetch. */
    private fun launch(config: String? = """{"App_URL": "https://portal.test/app"}"""): MainActivity {
        // The JSON goes into a fresh file whose file: URI the fetch reads with URL.readText; with
        // a null config nothing is set, so fetchAndActivate throws on the missing property and
        // returns a failed task.
        config?.let { System.setProperty("remoteconfig.url", folder.newFile().apply { writeText(it) }.toURI().toString()) }
        // launchMainActivity first asserts that the package's launch intent names MainActivity,
        // then runs it through setup(), which creates, starts and resumes it.
        return Launcher.launchMainActivity()
    }

    private fun MainActivity.webView(): WebView = findViewById(R.id.web_view)

    private fun MainActivity.splash(): View = findViewById(R.id.iv_splashscreen)

    private fun MainActivity.snackbarText(): String? {
        // Idling runs the posted work that shows the Snackbar; the result is null when no snackbar
        // text view is attached.
        shadowOf(Looper.getMainLooper()).idle()
        return findViewById<TextView>(MaterialR.id.snackbar_text)?.text?.toString()
    }

    private fun MainActivity.clickSnackbarAction(label: Int) {
        val action = findViewById<TextView>(MaterialR.id.snackbar_action)
        // The label is checked before clicking, so a click can't land on a Snackbar with the wrong
        // action.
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
        // The activity itself is the context-menu listener, which longPressOnImageOffersDownload
        // calls through the shadow.
        assertSame(activity, shadowOf(webView).onCreateContextMenuListener)
    }

    @Test
    fun portalAddressComesFromFetchedConfigElseDefaults() {
        val fetched = shadowOf(launch().webView()).lastLoadedUrl
        // The fetched App_URL is expected to be loaded with a requestTime query of eight digits,
        // an underscore and six digits.
        assertTrue(fetched, fetched.matches(Regex("""https://portal\.test/app\?requestTime=\d{8}_\d{6}""")))

        // Within one test getInstance returns the cached client, since the application is the
        // same; "{}" replaces activated with an empty map, so getValue("App_URL") falls back to
        // the defaults entry.
        val byDefault = shadowOf(launch("{}").webView()).lastLoadedUrl
        assertTrue(byDefault, byDefault.matches(Regex("""https://portal\.example/\?requestTime=\d{8}_\d{6}""")))
    }

    @Test
    fun failedFetchLoadsNothingAndKeepsSplash() {
        val activity = launch(config = null)

        // With the fetch failed, nothing is loaded and only the splash stays on screen.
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

        // A failed subresource (forMainFrame = false) must not hide a page that has finished, and
        // must not raise a Snackbar.
        client.onReceivedError(webView, pageRequest("https://portal.test/logo.png", forMainFrame = false), hostLookupError())
        client.onPageFinished(webView, url)
        assertEquals(View.VISIBLE, webView.visibility)
        assertNull(activity.snackbarText())

        // The error arrives before onPageFinished, as it does in a real load; a main-frame failure
        // hides the WebView as INVISIBLE, brings the splash back and posts the failure message.
        client.onReceivedError(webView, pageRequest(url), hostLookupError())
        client.onPageFinished(webView, url)
        assertEquals(View.INVISIBLE, webView.visibility)
        assertEquals(View.VISIBLE, activity.splash().visibility)
        assertEquals(activity.getString(R.string.msg_failed_load), activity.snackbarText())

        activity.clickSnackbarAction(R.string.btn_retry)
        // Retry is expected to call reload once on the same WebView.
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun mapsAndWhatsAppLinksOpenOutsideOtherLinksStay() {
        val activity = launch()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        val application = shadowOf(RuntimeEnvironment.getApplication())

        // Both of these URLs must be consumed (true) and handed out as ACTION_VIEW intents
        // carrying the exact URI.
        for (url in listOf("https://www.google.com/maps/place/KM", "https://wa.me/96500000000")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, pageRequest(url)))
            val intent = application.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(url), intent.data)
        }
        // A link on the portal returns false, so the WebView loads it itself and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(webView, pageRequest("https://portal.test/next")))
        assertNull(application.nextStartedActivity)
    }

    /**
     * The shadow is registered so that ImageDecoder file sources can be decoded on SDK 35 during
     * this test.
     */
    @Test
    @Config(shadows = [ShadowFileImageDecoder::class])
    fun photoUploadNeedsStorageThenSendsCapturedPhotoToPage() {
        val activity = launch()
        val webView = activity.webView()
        val chrome = shadowOf(webView).webChromeClient
        val chosen = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { chosen += it }

        // Without storage permission the chooser refuses (false) and requests
        // WRITE_EXTERNAL_STORAGE and nothing else.
        assertFalse(chrome.onShowFileChooser(webView, callback, null))
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val cameraApp = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        // This gives ACTION_IMAGE_CAPTURE an activity to resolve to once the permission is held.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp)
        assertTrue(chrome.onShowFileChooser(webView, callback, null))
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        // The capture output must be a FileProvider URI under "<application id>.provider", whose
        // file name matches img_, eight digits, six digits, further digits, then .jpg.
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("${BuildConfig.APPLICATION_ID}.provider", output.authority)
        assertTrue(output.toString(), output.lastPathSegment!!.matches(Regex("""img_\d{8}_\d{6}_\d+\.jpg""")))
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), activity.photoFile!!.parentFile)

        // An 8x8 JPEG is written through the provider URI, so the captured file holds a decodable
        // image before RESULT_OK is delivered.
        activity.contentResolver.openOutputStream(output)!!.use { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        // The page is expected to receive exactly one URI, whose authority is MediaStore's and not
        // the app provider's.
        assertEquals(MediaStore.AUTHORITY, chosen.single()!!.single().authority)

        assertTrue(chrome.onShowFileChooser(webView, callback, null))
        // A cancelled capture must still answer the callback, with null, so chosen grows from 1 to
        // 2.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(2, chosen.size)
        assertNull(chosen.last())

        assertTrue(chrome.onShowFileChooser(webView, callback, null))
        // The photo file is deleted before RESULT_OK, so even a successful result is expected to
        // yield null.
        activity.photoFile!!.delete()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(3, chosen.size)
        assertNull(chosen.last())

        // Turning the Pictures directory into a plain file means no photo file can be created
        // there, and the chooser is expected to return false.
        activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.apply { deleteRecursively(); createNewFile() }
        assertFalse(chrome.onShowFileChooser(webView, callback, null))
    }

    @Test
    fun storageRefusedForGoodOffersAppSettings() {
        val activity = launch()
        val webView = activity.webView()
        val packageManager = shadowOf(activity.packageManager)
        // Each call opens the chooser, which asks for storage permission, and then denies that
        // request.
        val refuse = {
            shadowOf(webView).webChromeClient.onShowFileChooser(webView, {}, null)
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        }

        // While a rationale can still be shown, the denial is expected to pass silently with no
        // Snackbar.
        packageManager.setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        refuse()
        assertNull(activity.snackbarText())

        // Once no rationale can be shown, the denial counts as permanent, and the Snackbar's
        // Settings action is expected to open this package's app-details screen.
        packageManager.setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false)
        refuse()
        assertEquals(activity.getString(R.string.msg_camera_permission), activity.snackbarText())
        activity.clickSnackbarAction(R.string.btn_settings)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:${BuildConfig.APPLICATION_ID}"), settings.data)
    }

    @Test
    fun geolocationAllowedOnlyForAppOriginWithLocationPermission() {
        val activity = launch()
        val chrome = shadowOf(activity.webView()).webChromeClient
        val answers = mutableListOf<Pair<String?, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers += origin to allow }
        val appOrigin = "https://portal.test"
        val answerRequest = { result: Int ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        }

        // A foreign origin is expected to be refused at once, without any permission request.
        chrome.onGeolocationPermissionsShowPrompt("https://other.test", callback)
        assertEquals(listOf("https://other.test" to false), answers)

        // For the app's own origin the answer is held back until the location permission result
        // comes in, so answers stays at one.
        chrome.onGeolocationPermissionsShowPrompt(appOrigin, callback)
        assertEquals(1, answers.size)
        answerRequest(PERMISSION_DENIED)
        assertEquals(appOrigin to false, answers.last())
        assertEquals(activity.getString(R.string.msg_location_permission), activity.snackbarText())

        chrome.onGeolocationPermissionsShowPrompt(appOrigin, callback)
        // The shadow application is granted the permission before the result is delivered, so any
        // later permission check agrees with PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
        answerRequest(PERMISSION_GRANTED)
        assertEquals(appOrigin to true, answers.last())

        // With the permission already held, the prompt is expected to be answered true at once,
        // for four answers in total.
        chrome.onGeolocationPermissionsShowPrompt(appOrigin, callback)
        assertEquals(listOf(false, false, true, true), answers.map { it.second })
    }

    @Test
    fun longPressOnImageOffersDownload() {
        val activity = launch()
        val webView = activity.webView()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // Each long press sets the WebView's hit-test result, then builds a fresh menu through the
        // registered listener.
        val longPress = { type: Int, url: String ->
            shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, url))
            ContextMenuBuilder(activity).also { shadowOf(webView).onCreateContextMenuListener.onCreateContextMenu(it, webView, null) }
        }

        // An anchor link gets no menu items at all.
        assertEquals(0, longPress(WebView.HitTestResult.ANCHOR_TYPE, "https://portal.test/page").size())

        val menu = longPress(WebView.HitTestResult.IMAGE_TYPE, "https://portal.test/photo.png")
        assertEquals(activity.getString(R.string.title_image_options), menu.headerTitle)
        assertEquals(activity.getString(R.string.option_download_image), menu.getItem(0).title)
        menu.performIdentifierAction(menu.getItem(0).itemId, 0)
        // Choosing the item is expected to enqueue exactly one DownloadManager request.
        assertEquals(1, downloads.requestCount)

        // Here the menu still offers the item, but an unparseable URL is expected to enqueue
        // nothing, so the count stays at 1.
        val invalid = longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "not a url")
        invalid.performIdentifierAction(invalid.getItem(0).itemId, 0)
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun backGoesThroughHistoryThenMovesTaskBack() {
        val activity = launch()
        val webView = shadowOf(activity.webView())

        // With history, back is expected to go back in the WebView and leave the task where it is;
        // without history, it moves the task to the back.
        webView.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(shadowOf(activity).isTaskMovedToBack)

        webView.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    /**
     * This is the smallest WebResourceRequest the clients read: a GET with no headers, no gesture
     * and no redirect, for the main frame unless told otherwise.
     */
    private fun pageRequest(url: String, forMainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = forMainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A host-lookup failure is the error passed in for every failed request in these tests.
     */
    private fun hostLookupError() = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }
}
