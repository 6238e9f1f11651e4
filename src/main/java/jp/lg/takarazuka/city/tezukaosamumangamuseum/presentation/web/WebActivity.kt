/*
 * Hosts a WebView that loads a start page with app-identifying headers and treats links in the
 * app's own URL scheme as commands. UrlHandlerClient parses each command and stores its parameters
 * in one of the option fields. It then opens another URL, closes the activity, downloads a file,
 * or starts the camera, gallery or photo-frame screens. Results return through onActivityResult
 * under request codes 1 to 5, which chain a capture to a confirmation or framing step and finally
 * load the command's redirect URL. pendingImageUri is the state shared between startImageCapture
 * and those result steps.
 */
package jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.web

import jp.lg.takarazuka.city.tezukaosamumangamuseum.databinding.WebBinding
import download.ImageDownloader
import model.PhotoFrame
import permission.Permissions
import renderer.FrameRenderer
import photo.PhotoSaver

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.format.DateFormat
import android.view.MenuItem
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.File
import java.io.IOException
import java.net.URL
import java.util.Locale

import jp.lg.takarazuka.city.tezukaosamumangamuseum.R
import jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.gallery.GalleryActivity
import jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.image_confirmation.ImageConfirmationActivity
import jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.photo_frame.PhotoFrameActivity

class WebActivity : AppCompatActivity() {
    // Inflates the layout and sets it as the content view on first access.
    private val binding by lazy { DataBindingUtil.setContentView<WebBinding>(this, R.layout.web) }
    /**
     * Used only after a confirmed camera capture, to record the image URI under the command's key
     * and name.
     */
    private val photoSaver by lazy { PhotoSaver(this) }
    /**
     * Looks up photo frames by the name given in a /photo_frame command.
     */
    private val frameRenderer by lazy { FrameRenderer(this) }
    /**
     * Holds download subscriptions so onDestroy can drop them.
     */
    private val disposables = CompositeDisposable()

    /**
     * Parameters of a camera command: handleUrl requires redirect and key, while name may be
     * absent.
     */
    private data class CameraOption(val redirect: String, val key: String, val name: String?)
    private data class GalleryOption(val redirect: String?)
    private data class PhotoFrameOption(val photoFrame: PhotoFrame, val redirect: String?)

    /**
     * Set by a command and never reset, so a later result reads whatever the most recent command
     * of that kind stored.
     */
    private var cameraOption: CameraOption? = null

    private var galleryOption: GalleryOption? = null

    private var photoFrameOption: PhotoFrameOption? = null

    /**
     * File URI of the latest capture target, written by startImageCapture and read by result codes
     * 1, 2 and 4, so both camera flows share it.
     */
    private var pendingImageUri: Uri? = null

    /**
     * Keeps a direct reference to the activity so it can set its option fields and call its
     * private helpers.
     */
    private class UrlHandlerClient(private val activity: WebActivity) : WebViewClient() {
        /**
         * Returning false lets the WebView load the URL itself, and true consumes it. Any URL in
         * the app scheme is consumed, even one with an unknown path or missing parameters, so such
         * links do nothing.
         */
        private fun handleUrl(url: String): Boolean {
            if (url.isEmpty()) {
                log("Url is empty.")
                return false
            }
            val uri = Uri.parse(url)
            if (uri.scheme != "tezukamuseumapp") {
                return false
            }
            if (uri.host == "controls" && uri.path == "/open" && uri.getQueryParameter("url") != null) {
                val queryParameter = uri.getQueryParameter("url")
                if (queryParameter != null) {
                    // Only an explicit external=false, in any letter case, opens the link in a new
                    // WebActivity stacked on this one. Any other or missing value hands the link
                    // to another app through ACTION_VIEW.
                    val external = uri.getQueryParameter("external")?.lowercase(Locale.ROOT)
                    if (external == "false") {
                        start(activity, activity.resolveUrl(queryParameter), false)
                    } else {
                        try {
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.resolveUrl(queryParameter))))
                        } catch (e: ActivityNotFoundException) {
                            log("No app opens the url. url=\"" + queryParameter + "\"")
                        }
                    }
                }
                return true
            }
            if (uri.host == "controls" && uri.path == "/close") {
                activity.finish()
                return true
            }
            if (uri.host == "controls" && uri.path == "/download" && uri.getQueryParameter("url") != null) {
                val downloadUrl = uri.getQueryParameter("url")
                if (downloadUrl != null) {
                    // The URL is resolved before the permission check, so a relative path is fixed
                    // against the page shown at this moment.
                    Permissions.downloadImageWithPermissionCheck(activity, activity.resolveUrl(downloadUrl))
                }
                return true
            }
            // Only challenge mode with both redirect and key is handled here, and request code 1
            // leads onActivityResult into the confirmation step.
            if (uri.host == "controls" && uri.path == "/camera" && uri.getQueryParameter("mode") == "challenge" && uri.getQueryParameter("redirect") != null && uri.getQueryParameter("key") != null) {
                val redirect = uri.getQueryParameter("redirect")!!
                val key = uri.getQueryParameter("key")!!
                activity.cameraOption = CameraOption(redirect, key, uri.getQueryParameter("name"))
                Permissions.startImageCaptureWithPermissionCheck(activity, 1)
                return true
            }
            if (uri.host == "controls" && uri.path == "/gallery" && uri.getQueryParameter("mode") == "challenge" && uri.getQueryParameter("keys") != null) {
                val redirect = uri.getQueryParameter("redirect")
                // A missing redirect clears any earlier gallery option, so result code 3 then
                // stays on the current page.
                activity.galleryOption = if (redirect != null) GalleryOption(redirect) else null
                val keys = uri.getQueryParameter("keys")
                if (keys != null) {
                    // Keys are comma-separated: for example, "a,b" becomes ["a", "b"], and the
                    // list goes unchanged to the gallery screen.
                    val list = keys.split(',')
                    if (list.isEmpty()) {
                        log("\"/gallery\"'s keys are empty.")
                        return true
                    }
                    activity.startActivityForResult(GalleryActivity.createIntent(activity, list), 3)
                } else {
                    log("\"/gallery\"'s keys parameter is not found.")
                }
                return true
            }
            if (uri.host == "controls" && uri.path == "/photo_frame" && uri.getQueryParameter("frame") != null) {
                val frame = uri.getQueryParameter("frame")!!
                // An unknown frame name is logged and the command is consumed without starting the
                // camera.
                val photoFrame = activity.frameRenderer.find(frame)
                if (photoFrame == null) {
                    log("\"/photo_frame\"'s frame is not found. frame=\"" + frame + "\"")
                    return true
                }
                activity.photoFrameOption = PhotoFrameOption(photoFrame, uri.getQueryParameter("redirect"))
                // Request code 4 makes the result continue to the photo-frame screen instead of
                // the confirmation screen.
                Permissions.startImageCaptureWithPermissionCheck(activity, 4)
            }
            return true
        }

        /**
         * Both overloads funnel into handleUrl, and a null request or URL falls back to the
         * default behaviour.
         */
        override fun shouldOverrideUrlLoading(webView: WebView?, webResourceRequest: WebResourceRequest?): Boolean {
            log("Called shouldOverrideUrlLoading(WebView?, WebResourceRequest?). url=\"" + webResourceRequest?.url + "\"")
            if (webResourceRequest == null) {
                return super.shouldOverrideUrlLoading(webView, null as WebResourceRequest?)
            }
            val url = webResourceRequest.url
            return if (url != null) handleUrl(url.toString()) else super.shouldOverrideUrlLoading(webView, webResourceRequest)
        }

        override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
            log("Called shouldOverrideUrlLoading(WebView?, String?). url=\"" + url + "\"")
            if (url == null) {
                return super.shouldOverrideUrlLoading(webView, null as String?)
            }
            return handleUrl(url)
        }

        /**
         * The page title becomes the activity title. The spinner is hidden here and in
         * onReceivedError, so it clears after both a normal load and a failed one.
         */
        override fun onPageFinished(webView: WebView?, url: String?) {
            super.onPageFinished(webView, url)
            if (webView != null) {
                activity.setTitle(webView.title)
            }
            activity.hideProgress()
        }

        override fun onReceivedError(webView: WebView?, webResourceRequest: WebResourceRequest?, webResourceError: WebResourceError?) {
            super.onReceivedError(webView, webResourceRequest, webResourceError)
            activity.hideProgress()
        }

        /**
         * Credentials are supplied only when the flag resource is on and the challenging host
         * equals the configured data source's host. Otherwise default handling applies. The port
         * is stripped first, so "name:8080" compares as "name".
         */
        override fun onReceivedHttpAuthRequest(webView: WebView, httpAuthHandler: HttpAuthHandler, host: String?, realm: String) {
            if (!activity.resources.getBoolean(R.bool.auth_basic_enabled)) {
                super.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm)
                return
            }
            val dataSourceHost = Uri.parse(activity.resources.getString(R.string.web_data_source)).host
            val requestHost = host?.split(":")?.get(0)
            if (dataSourceHost == requestHost) {
                httpAuthHandler.proceed(activity.resources.getString(R.string.auth_basic_username), activity.resources.getString(R.string.auth_basic_password))
            } else {
                super.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm)
            }
        }
    }

    /**
     * Example: with the page at .../a/b.html, "c.html" resolves to .../a/c.html. Before any page
     * has loaded, or for an absolute URL, the input is returned unchanged.
     */
    private fun resolveUrl(url: String): String {
        if (binding.webView.url == null) {
            return url
        }
        if (Uri.parse(url).isAbsolute) {
            return url
        }
        return URL(URL(binding.webView.url), url).toString()
    }

    /**
     * Only the start URL and redirects go through here with the platform, OS release and app
     * version headers. Links that the WebView follows on its own are loaded without these headers.
     */
    private fun loadUrlWithHeaders(url: String) {
        val map = HashMap<String, String>(3)
        map["X-TezukaMuseumApp-Platform"] = "android"
        map["X-TezukaMuseumApp-Platform-Version"] = Build.VERSION.RELEASE
        map["X-TezukaMuseumApp-App-Version"] = "1.0.2"
        binding.webView.loadUrl(url, map)
    }

    private fun hideProgress() {
        binding.progressBar.visibility = View.GONE
    }

    private fun showProgress() {
        binding.progressBar.visibility = View.VISIBLE
    }

    /**
     * Falls back to a timestamped name when no file name can be guessed. The download runs on the
     * IO scheduler and its result toast shows on the main thread. doFinally hides the spinner
     * after either outcome. Basic-auth credentials are sent only when the same flag used by the
     * WebView client is on.
     */
    fun downloadImage(url: String) {
        val fileName = URLUtil.guessFileName(url, null, null)!!
        val saveName = if (fileName.isEmpty()) "tezukamus-" + DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis()) else fileName
        showProgress()
        val credentials = if (resources.getBoolean(R.bool.auth_basic_enabled)) ImageDownloader.Credentials(getString(R.string.auth_basic_username), getString(R.string.auth_basic_password)) else null
        val disposable = ImageDownloader.from(this).download(url, saveName, credentials)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { hideProgress() }
            .subscribe(
                { Toast.makeText(this, R.string.download_success_message, Toast.LENGTH_SHORT).show() },
                { Toast.makeText(this, R.string.download_failure_message, Toast.LENGTH_SHORT).show() }
            )
        // Tracking the subscription lets onDestroy clear it, so no toast or spinner update reaches
        // a destroyed activity.
        disposable.addTo(disposables)
    }

    fun showSaveFailure() {
        Toast.makeText(this, R.string.save_failure_message, Toast.LENGTH_LONG).show()
    }

    fun showSaveFailureMessage() {
        Toast.makeText(this, R.string.save_failure_message, Toast.LENGTH_LONG).show()
    }

    /**
     * Creates an empty JPEG in the app's external pictures directory, records its URI, and asks a
     * camera app to write into it through a FileProvider URI. If base.jpg and base-1.jpg already
     * exist, the loop settles on base-2.jpg. A failed file creation shows a toast and starts
     * nothing.
     */
    fun startImageCapture(requestCode: Int) {
        val file = try {
            val externalFilesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val baseName = "tezukamus-" + DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis())
            var fileName: String
            if (!File(externalFilesDir, "$baseName.jpg").exists()) {
                fileName = "$baseName.jpg"
            } else {
                var i = 0
                do {
                    i++
                    fileName = "$baseName-$i.jpg"
                } while (File(externalFilesDir, fileName).exists())
            }
            val imageFile = File(externalFilesDir, fileName).apply { createNewFile() }
            // Stored as a file URI, not the content URI handed to the camera, and later steps
            // receive this form.
            pendingImageUri = Uri.fromFile(imageFile)
            imageFile
        } catch (e: IOException) {
            Toast.makeText(this, R.string.file_create_failure_message, Toast.LENGTH_LONG).show()
            return
        }
        val uriForFile = FileProvider.getUriForFile(this, "jp.lg.takarazuka.city.tezukaosamumangamuseum.fileprovider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile)
        // Every app that can answer the capture intent gets read and write access to the URI,
        // because the camera app writes the image there.
        for (info in packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            grantUriPermission(info.activityInfo.packageName, uriForFile, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        try {
            startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.camera_activity_not_found_message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Codes 1 and 2 form the camera challenge flow, 3 is the gallery, and 4 and 5 form the
        // photo-frame flow.
        when (requestCode) {
            1 -> {
                if (resultCode != RESULT_OK) {
                    return
                }
                val uri = pendingImageUri ?: return
                // A successful capture goes to confirmation before anything is saved.
                startActivityForResult(ImageConfirmationActivity.createIntent(this, uri), 2)
            }
            2 -> {
                if (resultCode != RESULT_OK) {
                    // A user cancel on confirmation retakes the photo through code 1, while any
                    // other non-OK result ends the flow silently.
                    if (resultCode != ImageConfirmationActivity.RESULT_USER_CANCEL) {
                        return
                    }
                    Permissions.startImageCaptureWithPermissionCheck(this, 1)
                    return
                }
                val option = cameraOption
                val uri = pendingImageUri
                if (option != null && uri != null) {
                    // Saves only when both the option and the captured URI exist, and the redirect
                    // below still loads if saving was skipped.
                    photoSaver.save(option.key, uri.toString(), option.name)
                }
                val redirect = cameraOption?.redirect ?: return
                showProgress()
                loadUrlWithHeaders(resolveUrl(redirect))
            }
            3 -> {
                // Redirects whatever result code the gallery returned.
                val redirect = galleryOption?.redirect ?: return
                showProgress()
                loadUrlWithHeaders(resolveUrl(redirect))
            }
            4 -> {
                if (resultCode != RESULT_OK) {
                    return
                }
                val option = photoFrameOption ?: return
                // pendingImageUri is passed as it stands, together with the chosen frame.
                startActivityForResult(PhotoFrameActivity.createIntent(this, pendingImageUri, option.photoFrame), 5)
            }
            5 -> {
                if (resultCode != RESULT_OK) {
                    // As with confirmation, a user cancel on the frame screen retakes the photo
                    // through code 4.
                    if (resultCode != PhotoFrameActivity.RESULT_USER_CANCEL) {
                        return
                    }
                    Permissions.startImageCaptureWithPermissionCheck(this, 4)
                    return
                }
                val redirect = photoFrameOption?.redirect ?: return
                showProgress()
                loadUrlWithHeaders(resolveUrl(redirect))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Touching binding here first sets the content view. The client must be installed before
        // the first load so that command URLs are intercepted.
        binding.webView.webViewClient = UrlHandlerClient(this)
        binding.webView.settings.javaScriptEnabled = true
        // Without a URL extra, the WebView stays empty.
        val stringExtra = intent.getStringExtra("INTENT_EXTRA_NAME_URL") ?: return
        loadUrlWithHeaders(stringExtra)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes pending downloads so their callbacks no longer run.
        disposables.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home && !isFinishing) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // The page's own onPause function, when defined, is called before the WebView is paused.
        // pauseTimers then halts JavaScript timers for all WebViews in the process, and onResume
        // reverses each step.
        binding.webView.loadUrl("javascript:if (typeof onPause === 'function') { onPause(); }")
        binding.webView.onPause()
        binding.webView.pauseTimers()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded so the permission helper receives the grant results for the requests it made.
        Permissions.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    override fun onResume() {
        super.onResume()
        binding.webView.loadUrl("javascript:if (typeof onResume === 'function') { onResume(); }")
        binding.webView.onResume()
        binding.webView.resumeTimers()
    }

    companion object Launcher {
        // Logging hook; does nothing.
        private fun log(message: String) {
        }

        /**
         * With clearTask true, the new activity starts a fresh task and the existing task is
         * cleared. In-page open commands pass false, which stacks a new WebActivity on the current
         * one.
         */
        fun start(context: Context, url: String, clearTask: Boolean) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("INTENT_EXTRA_NAME_URL", url)
            if (clearTask) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            context.startActivity(intent)
        }
    }
}
