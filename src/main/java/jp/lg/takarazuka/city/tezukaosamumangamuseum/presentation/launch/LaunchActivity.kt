/*
 * Plays the raw spring clip as a launch screen and then hands over to the web screen. Once the
 * clip is prepared, it waits spring_start_fade_in_ms and then fades the view in from transparent
 * over spring_fade_in_ms as playback starts. On completion it fades the view out over
 * spring_fade_out_ms and then opens the web app URL and finishes. A playback error skips straight
 * to the web screen, and onDestroy releases the video view.
 */
package jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.launch

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import jp.lg.takarazuka.city.tezukaosamumangamuseum.databinding.ActivityLaunchBinding
import jp.lg.takarazuka.city.tezukaosamumangamuseum.R
import jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.web.WebActivity

class LaunchActivity : AppCompatActivity() {
    /**
     * Set first in onCreate; every later callback and onDestroy read it.
     */
    lateinit var binding: ActivityLaunchBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_launch)
        binding.videoView.setRawData(R.raw.spring)
        binding.videoView.prepareAsync(::onVideoPrepared)
        binding.videoView.setOnCompletionListener(::onVideoCompleted)
        binding.videoView.setOnErrorListener(::onVideoError)
    }

    override fun onDestroy() {
        super.onDestroy()
        binding.videoView.release()
    }

    private fun openWebAndFinish() {
        val url = resources.getString(R.string.web_app_url)
        WebActivity.start(this, url, true)
        // Both the fade-out end and the error callback lead here, so the guard keeps finish from
        // running a second time.
        if (!isFinishing) {
            finish()
        }
    }

    private fun onVideoPrepared(mediaPlayer: MediaPlayer) {
        // Posted to the main looper because startFadeIn touches the view; a value of 500, for
        // example, would start the fade half a second after preparation.
        Handler(Looper.getMainLooper()).postDelayed({ startFadeIn() }, resources.getInteger(R.integer.spring_start_fade_in_ms).toLong())
    }

    private fun startFadeIn() {
        val animation = AlphaAnimation(0.0f, 1.0f).apply {
            duration = resources.getInteger(R.integer.spring_fade_in_ms).toLong()
        }
        binding.videoView.startAnimation(animation)
        binding.videoView.start()
    }

    private fun onVideoCompleted(mediaPlayer: MediaPlayer) {
        val animation = AlphaAnimation(1.0f, 0.0f).apply {
            // fillAfter keeps alpha at 0 after the animation ends, so the view doesn't flash back
            // to full opacity before the web screen opens.
            fillAfter = true
            duration = resources.getInteger(R.integer.spring_fade_out_ms).toLong()
            // Open the web screen once the fade-out has ended
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    // No-op
                }

                override fun onAnimationEnd(animation: Animation) {
                    openWebAndFinish()
                }

                override fun onAnimationRepeat(animation: Animation) {
                    // No-op
                }
            })
        }
        binding.videoView.startAnimation(animation)
    }

    private fun onVideoError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        openWebAndFinish()
        // Returning true reports the error as handled to whatever invokes this listener.
        return true
    }
}
