/*
 * Uses the manifest's launch intent to pick the first activity, so it follows whatever the
 * manifest declares. With a one-second clip, five virtual seconds cover the clip and its fade. The
 * intent that the launch screen started then builds a web screen; it is only created, which is
 * enough for its first load.
 */
package jp.lg.takarazuka.city.tezukaosamumangamuseum

import android.app.Activity
import android.os.Looper
import jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.web.WebActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** Starts the app from its launcher activity under Robolectric and prints the screen it opens (see README). */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // The host's part: the device decodes the one-second intro clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val app = RuntimeEnvironment.getApplication()
        // !! fails when the package has no launcher activity.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launch = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<Activity>, launcher).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val next = shadowOf(launch).nextStartedActivity
        val web = Robolectric.buildActivity(WebActivity::class.java, next).create().get()
        println("${launch.javaClass.simpleName} opened ${web.javaClass.simpleName}, which loaded ${shadowOf(webView(web)).lastLoadedUrl}")
    }
}
