/*
 * Checks the web screen: its first load with the app's custom headers and JavaScript, the progress
 * bar, lifecycle calls into the page, the open and close control links, the home button, and HTTP
 * authentication.
 */
package jp.lg.takarazuka.city.tezukaosamumangamuseum

import android.content.Intent
import android.os.Build
import android.view.View
import android.webkit.HttpAuthHandler
import jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.web.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    @Test
    fun loadsItsUrlWithHeadersAndTellsThePageOfPauseAndResume() {
        // Left unresumed, so the first load is still the last loaded URL; resuming later loads
        // script calls over it.
        val controller = startWebScreen(resume = false)
        val webView = webView(controller.get())
        val shadow = shadowOf(webView)
        assertEquals(PAGE_URL, shadow.lastLoadedUrl)
        assertEquals(
            mapOf(
                "X-TezukaMuseumApp-Platform" to "android",
                "X-TezukaMuseumApp-Platform-Version" to Build.VERSION.RELEASE,
                "X-TezukaMuseumApp-App-Version" to "1.0.2"
            ),
            shadow.lastAdditionalHttpHeaders
        )
        assertTrue(webView.settings.javaScriptEnabled)

        val progressBar = controller.get().findViewById<View>(R.id.progress_bar)
        assertEquals(View.VISIBLE, progressBar.visibility)
        // Calling the client directly stands in for the page finishing.
        shadow.webViewClient.onPageFinished(webView, PAGE_URL)
        assertEquals(View.GONE, progressBar.visibility)

        controller.start().resume()
        // Resume and pause each load a URL that names the page's handler.
        assertTrue(shadow.lastLoadedUrl.contains("onResume()"))
        controller.pause()
        assertTrue(shadow.lastLoadedUrl.contains("onPause()"))
    }

    @Test
    fun openShowsTheResolvedUrlInTheBrowserOrInANewWebScreen() {
        val activity = startWebScreen(resume = false).get()
        // Ordinary page links are not taken over, while control links are.
        assertFalse(followLink(activity, "http://localhost:8080/other.html"))

        assertTrue(followLink(activity, "tezukamuseumapp://controls/open?url=news.html"))
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // A relative url resolves against the page's URL, so news.html lands beside the page under
        // /app/.
        assertEquals("http://localhost:8080/app/news.html", browser.dataString)

        // The percent-encoded URL is decoded. external=FALSE, in capitals, still counts as false,
        // so a new web screen opens instead of the browser and this one stays open.
        assertTrue(followLink(activity, "tezukamuseumapp://controls/open?url=https%3A%2F%2Fexample.org%2F&external=FALSE"))
        val screen = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, screen.component?.className)
        assertEquals("https://example.org/", screen.getStringExtra("INTENT_EXTRA_NAME_URL"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun closeAndHomeFinishTheScreen() {
        val activity = startWebScreen().get()
        assertTrue(followLink(activity, "tezukamuseumapp://controls/close"))
        assertTrue(activity.isFinishing)

        val home = startWebScreen().get()
        // The up button in the action bar finishes the screen, as the close link does.
        home.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(home.isFinishing)
    }

    /**
     * Records whether the client proceeded, and with which credentials, or cancelled.
     */
    private class RecordingAuthHandler : HttpAuthHandler() {
        var answer: String? = null
        override fun proceed(username: String, password: String) { answer = "$username:$password" }
        override fun cancel() { answer = "cancel" }
    }

    @Test
    fun basicAuthAnswersOnlyTheDataSourceHost() {
        val activity = startWebScreen().get()
        val client = shadowOf(webView(activity)).webViewClient
        val dataSource = RecordingAuthHandler()
        // The data source host, with its port, gets the credentials from the string resources.
        client.onReceivedHttpAuthRequest(webView(activity), dataSource, "localhost:8080", "museum")
        assertEquals(activity.getString(R.string.auth_basic_username) + ":" + activity.getString(R.string.auth_basic_password), dataSource.answer)

        val other = RecordingAuthHandler()
        // Any other host is cancelled rather than answered.
        client.onReceivedHttpAuthRequest(webView(activity), other, "example.org", "museum")
        assertEquals("cancel", other.answer)
    }
}
