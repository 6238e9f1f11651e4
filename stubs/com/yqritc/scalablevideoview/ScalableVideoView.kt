// Stand-in for the scalable video view library, which the registries here do not serve: a
// TextureView that plays a raw resource through MediaPlayer, with the members the app calls.
package com.yqritc.scalablevideoview

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView

/**
 * Video plays unscaled, unlike the library, which scales it to a ScalableType.
 */
class ScalableVideoView(context: Context, attrs: AttributeSet?) : TextureView(context, attrs), TextureView.SurfaceTextureListener {
    private var mediaPlayer: MediaPlayer? = MediaPlayer()

    init {
        surfaceTextureListener = this
    }

    fun setRawData(resId: Int) {
        mediaPlayer?.setDataSource(context, Uri.parse("android.resource://${context.packageName}/$resId"))
    }

    fun prepareAsync(listener: MediaPlayer.OnPreparedListener) {
        mediaPlayer?.setOnPreparedListener(listener)
        mediaPlayer?.prepareAsync()
    }

    fun setOnCompletionListener(listener: MediaPlayer.OnCompletionListener) {
        mediaPlayer?.setOnCompletionListener(listener)
    }

    fun setOnErrorListener(listener: MediaPlayer.OnErrorListener) {
        mediaPlayer?.setOnErrorListener(listener)
    }

    fun start() {
        mediaPlayer?.start()
    }

    fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        mediaPlayer?.setSurface(Surface(surface))
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
