/*
 * Fixes the intro clip's length and any playback error through Robolectric's media player shadow,
 * then builds the launch screen. It advances the main looper in virtual time to see when that
 * screen opens the web screen.
 */
package jp.lg.takarazuka.city.tezukaosamumangamuseum

import android.media.MediaPlayer
import android.os.Looper
import jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.launch.LaunchActivity
import jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.web.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    /** The host's part: the intro clip plays for [durationMs], with an error at [errorAtMs] if given. */
    private fun launch(durationMs: Int, errorAtMs: Int? = null): LaunchActivity {
        // Set before the activity is built, so the player that the activity creates sees this
        // clip.
        ShadowMediaPlayer.setMediaInfoProvider {
            ShadowMediaPlayer.MediaInfo(durationMs, 0).apply {
                if (errorAtMs != null) scheduleErrorAtOffset(errorAtMs, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
            }
        }
        return Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
    }

    private fun assertOpenedWebScreen(activity: LaunchActivity) {
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, next.component?.className)
        assertEquals(activity.getString(R.string.web_app_url), next.getStringExtra("INTENT_EXTRA_NAME_URL"))
        // The launch screen finishes, which leaves only the web screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun clipPlaysToItsEndThenFadesOutToTheWebScreen() {
        val activity = launch(durationMs = 1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        // At 1200 ms the 1000 ms clip has ended, but nothing has opened yet; by 3200 ms the web
        // screen has.
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertOpenedWebScreen(activity)
    }

    @Test
    fun playbackErrorOpensTheWebScreenAtOnce() {
        // An error at 100 ms of a 10 s clip opens the web screen within 1 s, long before the clip
        // would end.
        val activity = launch(durationMs = 10_000, errorAtMs = 100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertOpenedWebScreen(activity)
    }
}
