package jp.lg.takarazuka.city.tezukaosamumangamuseum

import android.os.Looper
import android.webkit.WebView
import jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.web.WebActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

const val PAGE_URL = "http://localhost:8080/app/index.html"

/** Starts the web screen the way the app does, through WebActivity.start, and runs it. */
fun startWebScreen(url: String = PAGE_URL, resume: Boolean = true): ActivityController<WebActivity> {
    val application = RuntimeEnvironment.getApplication()
    WebActivity.start(application, url, true)
    val controller = Robolectric.buildActivity(WebActivity::class.java, shadowOf(application).nextStartedActivity).create()
    return if (resume) controller.start().resume() else controller
}

fun webView(activity: WebActivity): WebView = activity.findViewById(R.id.web_view)

/** The host's part of a tap on a link in the page: the WebView hands it to the screen's client. */
fun followLink(activity: WebActivity, link: String): Boolean {
    val handled = shadowOf(webView(activity)).webViewClient.shouldOverrideUrlLoading(webView(activity), link)
    shadowOf(Looper.getMainLooper()).idle()
    return handled
}
