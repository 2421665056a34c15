/*
 * Hosts one WebView that shows a remote portal whose address comes from Firebase Remote Config,
 * with a splash image covering it until a main-frame load succeeds. The WebViewClient hands two
 * URL prefixes to outside apps and toggles between WebView and splash according to whether the
 * last main-frame load failed. The WebChromeClient answers file-chooser requests by launching the
 * camera, and answers geolocation prompts by checking the origin against appURL and the location
 * permission. Callbacks the WebView hands over are kept in fields and answered later from
 * onActivityResult or onRequestPermissionsResult, so they must be stored before the system result
 * can arrive.
 */
package kw.com.openware.km.km311

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity: AppCompatActivity() {

    companion object {
        /**
         * Request codes matched in onActivityResult and onRequestPermissionsResult; they must stay
         * distinct so each result reaches the right branch.
         */
        private const val FILE_REQUEST_CODE = 11
        private const val STORAGE_PERMISSION_REQUEST_CODE = 22
        private const val LOCATION_PERMISSION_REQUEST_CODE = 33
    }

    private lateinit var webView: WebView
    private lateinit var splashscreen: ImageView

    /**
     * Set in onShowFileChooser and answered in onActivityResult; null means no chooser is waiting.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Origin and callback of a geolocation prompt saved while the location permission request is
     * in progress, consumed in onRequestPermissionsResult.
     */
    private var geolocationRequestOrigin: String? = null
    private var geolocationCallback: GeolocationPermissions.Callback? = null

    /**
     * The camera target's path prefixed with file:, sent to the camera as the PhotoPath extra.
     */
    private var camFileData: String = ""
    /**
     * Temp file the camera writes into; onActivityResult decodes the photo from it.
     */
    var photoFile: File?=null

    /**
     * Set by onReceivedError and read then reset by onPageFinished for the same load.
     */
    private var isPageFailed: Boolean = false

    /**
     * Starting value, replaced by the remote config value when the fetch succeeds; isAppOrigin
     * compares against whatever value it holds then.
     */
    private var appURL = "https://portal.example/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.web_view)
        splashscreen = findViewById(R.id.iv_splashscreen)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.setGeolocationEnabled(true)
        webView.settings.builtInZoomControls = true
        webView.settings.setSupportZoom(true)
        // Replaces the whole default user agent string rather than appending to it.
        webView.settings.userAgentString = "Android WebView"
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // With no-cache mode, clearCache in onPageFinished and the requestTime query added on
        // load, each start fetches the portal afresh.
        webView.settings.setAppCacheEnabled(false)
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        webView.webViewClient = object: WebViewClient() {
            // Returning true stops the WebView from loading the URL because an outside app handles
            // it; false lets the WebView load it as usual.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.d("URL_LOG", url)
                if (url.startsWith("https://www.google.com/maps")){
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    view.context.startActivity(intent)
                    return true
                }else if (url.startsWith("https://wa.me")){
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    view.context.startActivity(intent)
                    return true
                }
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Passing true also deletes the disk cache files, not only the in-memory cache.
                view?.clearCache(true)

                // onReceivedError runs before onPageFinished for the same load and sets the flag
                // only for the main frame. The flag is reset here so the next load starts clean.
                if (isPageFailed) {
                    showReloadSnackBar()
                    isPageFailed = false
                    // The splash stays visible over a failed page until the retry action reloads
                    // and a later onPageFinished sees no error.
                    webView.visibility = View.INVISIBLE
                    splashscreen.visibility = View.VISIBLE
                } else {
                    webView.visibility = View.VISIBLE
                    splashscreen.visibility = View.GONE
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only main-frame errors count, so a failing image or script does not hide an
                // otherwise loaded page.
                if (request?.isForMainFrame == true) isPageFailed = true
            }

        }

        // Set WebChrome Client
        webView.webChromeClient = object:
            WebChromeClient() {

            // Returning true means this activity owns filePathCallback and must answer it in
            // onActivityResult. When storage permission is missing, false is returned and the page
            // has to open the chooser again after permission is granted; false is also returned
            // when no image file can be made for the camera.
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {

                // filePermission starts a permission request as a side effect when storage access
                // is missing.
                if (filePermission()) {

                    fileChooserCallback = filePathCallback
                    val callCameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // When no activity can take the capture intent, control falls through to
                    // return false.
                    if (callCameraIntent.resolveActivity(packageManager) != null) {
                        try {
                            photoFile = createImage()
                        } catch (ex: IOException) {

                            fileChooserCallback = null
                            return false
                        }

                        photoFile?.also {
                            camFileData = "file:" + it.absolutePath
                            val photoUri =
                                FileProvider.getUriForFile(this@MainActivity, applicationContext.packageName + ".provider", it)
                            callCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                            callCameraIntent.putExtra("PhotoPath", camFileData)
                        }

                        // Lets the camera app read the content Uri it was handed.
                        callCameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        startActivityForResult(callCameraIntent, FILE_REQUEST_CODE)

                        return true
                    }
                }

                return false

            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {

                // drop any earlier pending request
                geolocationRequestOrigin = null
                geolocationCallback = null

                // Prompts from any origin other than the app's are denied without retaining the
                // answer.
                if (!isAppOrigin(origin)) {
                    callback?.invoke(origin, false, false)
                    return
                }

                // When the permission is missing, locationPermission has just started the request,
                // and the saved pair is answered once the result arrives.
                if (locationPermission()) {
                    callback?.invoke(origin, true, true)
                } else {
                    // save current request and callback
                    geolocationRequestOrigin = origin
                    geolocationCallback = callback
                }
            }
        }

        // Lets a long press on the WebView raise the context menu built in onCreateContextMenu.
        registerForContextMenu(webView)

        // The XML defaults apply until the fetch completes; the page is loaded only from the
        // success branch of the listener.
        Firebase.remoteConfig.apply {
            setDefaultsAsync(R.xml.remote_config_defaults)
            fetchAndActivate().addOnCompleteListener(this@MainActivity) { task ->
                if (task.isSuccessful) {
                    appURL = this["App_URL"].asString()
                    // The timestamp query, in yyyyMMdd_HHmmss form, makes each launch request a
                    // distinct URL.
                    webView.loadUrl("$appURL?requestTime=${getDateString()}")
                }
            }
        }

    }

    /**
     * Scheme and host are compared case-insensitively and the path is ignored; the port is
     * compared exactly, and Uri.getPort gives -1 when none is written, so an origin with an
     * explicit :443 does not match an appURL written without a port. A null origin returns false.
     */
    private fun isAppOrigin(origin: String?): Boolean {
        if (origin == null) return false
        val requested = Uri.parse(origin)
        val app = Uri.parse(appURL)
        return requested.scheme.equals(app.scheme, ignoreCase = true) &&
            requested.host.equals(app.host, ignoreCase = true) &&
            requested.port == app.port
    }

    private fun hasPermission(permission: String): Boolean {
        return (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Returns true only if storage write permission is already held; otherwise it starts a request
     * and returns false, and the caller must act again after the grant.
     */
    private fun filePermission(): Boolean {
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                STORAGE_PERMISSION_REQUEST_CODE)

            return false
        }

        return true
    }

    /**
     * Same pattern as filePermission, for fine location.
     */
    private fun locationPermission(): Boolean {
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE)

            return false
        }

        return true
    }

    @Throws(IOException::class)
    private fun createImage(): File {
        val timeStamp = getDateString()
        val imageFileName = "img_${timeStamp}_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName,  ".jpg",  storageDir)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * At the first page of history the task is moved to the background instead of finishing, so
     * the activity and its WebView state are kept.
     */
    override fun onBackPressed() {
        when {
            webView.canGoBack() -> {
                webView.goBack()
            }
            else -> moveTaskToBack(true)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when(requestCode) {
            STORAGE_PERMISSION_REQUEST_CODE -> {
                // The settings snackbar appears only when permission is denied and the system will
                // not show its dialog again; a grant or a still-askable denial returns silently.
                if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    return

                showSettingsSnackBar(getString(R.string.msg_camera_permission))
            }

            LOCATION_PERMISSION_REQUEST_CODE -> {
                if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Answers the prompt saved in onGeolocationPermissionsShowPrompt with allow
                    // and retain.
                    geolocationCallback?.invoke(geolocationRequestOrigin, true, true)
                } else {
                    // permission has been denied
                    geolocationCallback?.invoke(geolocationRequestOrigin, false, false)

                    // No rationale after a denial means the system will not ask again, so the user
                    // is pointed to the settings screen.
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        showSettingsSnackBar(getString(R.string.msg_location_permission))
                    }
                }
            }
        }
    }

    override fun onCreateContextMenu(
        contextMenu: ContextMenu,
        view: View?,
        contextMenuInfo: ContextMenu.ContextMenuInfo?
    ) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo)

        // Describes the element last touched; for the two image types checked below, extra carries
        // a URL.
        val result = webView.hitTestResult

        if (result.type == WebView.HitTestResult.IMAGE_TYPE || result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

            contextMenu.apply {
                setHeaderTitle(getString(R.string.title_image_options))
                add(Menu.NONE, 1, Menu.NONE, getString(R.string.option_download_image)).setOnMenuItemClickListener(object:
                    MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        val url = result.extra

                        // Invalid URLs are ignored and no download starts.
                        if (URLUtil.isValidUrl(url)) {
                            val request = DownloadManager.Request(Uri.parse(url))
                            // No destination is set, so DownloadManager picks its default
                            // location; a notification remains after completion.
                            request.allowScanningByMediaScanner()
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                            dm.enqueue(request)
                        }

                        // Returning false lets the usual menu item handling go on.
                        return false
                    }
                })
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Handing null to the callback tells the WebView that no file was chosen.
        if (resultCode == Activity.RESULT_CANCELED && requestCode == FILE_REQUEST_CODE) {
            fileChooserCallback?.onReceiveValue(null)
            return
        }

        if (resultCode == Activity.RESULT_OK && requestCode == FILE_REQUEST_CODE) {
            // Nothing to answer when no chooser is waiting.
            if (fileChooserCallback == null) {
                return
            }

            try {

                val photo: Bitmap = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    MediaStore.Images.Media.getBitmap(contentResolver, photoFile?.let { Uri.fromFile(it) })
                } else {
                    // ImageDecoder is used on API 28+, MediaStore.getBitmap below that
                    val source = ImageDecoder.createSource(contentResolver, Uri.fromFile(photoFile!!))
                    ImageDecoder.decodeBitmap(source)
                }

                val compressBitmap = compressBitmap(photo)


                // The photo is inserted into the shared image collection, and that content Uri,
                // not the private file's Uri, is handed to the page.
                val uri = getImageUri(compressBitmap!!)

                // Clearing after answering keeps a later result from being delivered to a callback
                // the WebView has already received.
                fileChooserCallback?.onReceiveValue(arrayOf(uri))
                fileChooserCallback = null
            } catch (ex: IOException) {

                // A decoding failure reaches the page the same way as a cancel.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = null
            }

        }
    }

    private fun compressBitmap(bitmap: Bitmap?): Bitmap? {
        val outStream = ByteArrayOutputStream()
        // the compressed bytes are not used; the original bitmap is returned
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 70, outStream)
        return bitmap
    }

    private fun getImageUri(src: Bitmap): Uri {
        val path = MediaStore.Images.Media.insertImage(contentResolver, src, "title", null)
        return Uri.parse(path)
    }

    /**
     * The snackbar stays until dismissed; retry reloads, and onPageFinished then decides again
     * between page and splash.
     */
    private fun showReloadSnackBar() {
        val snackbar = Snackbar
            .make(findViewById(android.R.id.content), getString(R.string.msg_failed_load), Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction(getString(R.string.btn_retry)) {
            webView.reload()
        }
        snackbar.show()
    }

    /**
     * The action opens this app's details settings screen through a package Uri, where the user
     * can grant a permission the system no longer prompts for.
     */
    private fun showSettingsSnackBar(text: String) {
        val snackbar = Snackbar
            .make(findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT)
        snackbar.setAction(getString(R.string.btn_settings)) {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
        }
        snackbar.show()
    }

    /**
     * Current local time as yyyyMMdd_HHmmss; Locale.ENGLISH keeps the digits ASCII whatever the
     * device locale, because the result goes into URLs and file names.
     */
    private fun getDateString(): String {
        return SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
    }
}
