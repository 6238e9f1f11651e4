/*
 * Robolectric helpers that drive WebActivity from a test. startWebScreen launches the screen
 * through the app's own start path. The other helpers act as the outside parties: the WebView's
 * link handling, the camera app and any screen started for a result. Each answer takes the next
 * intent logged on the activity's shadow, so answers must come in the order the activity started
 * them. Each answer ends by idling the main looper, so posted work has run before the test checks.
 */
package jp.lg.takarazuka.city.tezukaosamumangamuseum

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.web.WebActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

const val PAGE_URL = "http://localhost:8080/app/index.html"

/** Starts the web screen the way the app does, through WebActivity.start, and runs it. */
fun startWebScreen(url: String = PAGE_URL, resume: Boolean = true): ActivityController<WebActivity> {
    val application = RuntimeEnvironment.getApplication()
    // Granting on the shadow application makes camera permission checks pass without a dialog.
    shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
    // FileProvider keeps its roots in a static cache, which outlives the files folder of an earlier test.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    WebActivity.start(application, url, true)
    // WebActivity.start only logs its intent on the application's shadow, and building from that
    // intent runs create alone, so with resume false the caller drives start and resume.
    val controller = Robolectric.buildActivity(WebActivity::class.java, shadowOf(application).nextStartedActivity).create()
    shadowOf(controller.get()).nextStartedActivityForResult // the start above, logged here too
    return if (resume) controller.start().resume() else controller
}

fun webView(activity: WebActivity): WebView = activity.findViewById(R.id.web_view)

/** The host's part of a tap on a link in the page: the WebView hands it to the screen's client. */
fun followLink(activity: WebActivity, link: String): Boolean {
    // This returns the client's answer, where true means the screen took the link itself instead
    // of letting the WebView load it.
    val handled = shadowOf(webView(activity)).webViewClient.shouldOverrideUrlLoading(webView(activity), link)
    // Idling runs the work the client posted to the main thread before the caller checks.
    shadowOf(Looper.getMainLooper()).idle()
    return handled
}

/** The camera app's part: writes [photo], if any, to the output the capture intent names, then answers. */
fun answerCamera(web: WebActivity, resultCode: Int, photo: Bitmap? = null) {
    // This fails if nothing was started for a result, and the check rejects any other intent, so
    // the camera must be the next screen started.
    val capture = shadowOf(web).nextStartedActivityForResult.intent
    check(capture.action == MediaStore.ACTION_IMAGE_CAPTURE) { "not a capture: $capture" }
    // A capture intent without EXTRA_OUTPUT fails here.
    val output = IntentCompat.getParcelableExtra(capture, MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    // With photo null nothing is written to the output.
    photo?.let { web.contentResolver.openOutputStream(output)!!.use { out -> it.compress(Bitmap.CompressFormat.JPEG, 95, out) } }
    // No data intent goes back, because the photo travels through the EXTRA_OUTPUT file.
    shadowOf(web).receiveResult(capture, resultCode, null)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the screen that [web] started for a result, lets [use] act in it, and hands its result back. */
inline fun <reified T : Activity> answerScreen(web: WebActivity, use: (T) -> Unit = {}): T {
    val started = shadowOf(web).nextStartedActivityForResult.intent
    // setup runs create, start and resume, so [use] acts on a shown screen.
    val screen = Robolectric.buildActivity(T::class.java, started).setup().get()
    use(screen)
    shadowOf(Looper.getMainLooper()).idle()
    // Whatever code and intent the screen gave setResult go back to [web] as the result for the
    // same intent.
    shadowOf(web).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    shadowOf(Looper.getMainLooper()).idle()
    return screen
}

/** Lets the main looper run until [condition] holds, while background work finishes. */
fun waitFor(condition: () -> Boolean) {
    // For example, work that finishes after 300 ms is seen after about 30 sleeps of 10 ms, and the
    // ten-second cap stops a stuck wait.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    // Checking again after the loop lets a condition that came true on the last pass succeed.
    check(condition()) { "timed out" }
}
