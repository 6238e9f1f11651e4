/*
 * Follows photo frame links from the web screen and feeds the camera a green 400x300 photo. On the
 * frame screen it checks the composite's size and colours, the share chooser with its file
 * provider URIs, and the redirect after OK. The second test covers an unknown frame, cancel, and a
 * camera that writes nothing.
 */
package jp.lg.takarazuka.city.tezukaosamumangamuseum

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.core.content.IntentCompat
import jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.photo_frame.PhotoFrameActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoFrameTest {
    private val redirect = "http://localhost:8080/app/frame-done.html"
    /**
     * The photo is wider than tall, while the composite is 300 by 400, so the composite's size
     * comes from the frame and not from the photo.
     */
    private val photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }

    private fun share(screen: PhotoFrameActivity): Uri {
        // Drains the activities started earlier, so the next read is this share's chooser.
        while (shadowOf(screen).nextStartedActivity != null) Unit // the screens started before
        screen.findViewById<View>(R.id.share_button).performClick()
        // peek waits without taking the chooser off the queue.
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the ACTION_SEND intent, whose stream extra is the shared file's URI.
        val send = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/jpeg", send.type)
        return IntentCompat.getParcelableExtra(send, Intent.EXTRA_STREAM, Uri::class.java)!!
    }

    @Test
    fun compositesThePhotoIntoTheFrameSharesItAndLoadsTheRedirect() {
        val web = startWebScreen().get()
        followLink(web, "tezukamuseumapp://controls/photo_frame?frame=standard&redirect=$redirect")
        answerCamera(web, Activity.RESULT_OK, photo)
        answerScreen<PhotoFrameActivity>(web) { screen ->
            val composite = (screen.findViewById<ImageView>(R.id.photo_image_view).drawable as BitmapDrawable).bitmap
            assertEquals(listOf(300, 400), listOf(composite.width, composite.height))
            // Coarse channels, since JPEG and colour conversion shift them a little: photo green, frame red.
            fun coarse(x: Int, y: Int) = composite.getPixel(x, y).let { listOf(Color.red(it) / 64, Color.green(it) / 64, Color.blue(it) / 64) }
            assertEquals(listOf(0, 3, 0), coarse(150, 150))
            assertEquals(listOf(3, 0, 0), coarse(10, 10))
            // The centre at 150,150 lies in the photo, while 10,10 and 150,390 near the bottom lie
            // in the frame.
            assertEquals(listOf(3, 0, 0), coarse(150, 390))

            val first = share(screen)
            val second = share(screen)
            assertEquals("jp.lg.takarazuka.city.tezukaosamumangamuseum.fileprovider", first.authority)
            // Each share writes a new file, and both files stay in cache/share_images with nothing
            // else there.
            assertTrue(first != second)
            val files = File(screen.cacheDir, "share_images").listFiles()!!.map { it.name }
            assertEquals(listOf(first, second).map { it.lastPathSegment }.sortedBy { it }, files.sorted())
            screen.findViewById<View>(R.id.ok_button).performClick()
        }
        assertEquals(redirect, shadowOf(webView(web)).lastLoadedUrl)
    }

    @Test
    fun unknownFrameCapturesNothingCancelCapturesAgainAndAnEmptyPhotoLeavesTheFrame() {
        val web = startWebScreen().get()
        followLink(web, "tezukamuseumapp://controls/photo_frame?frame=nowhere")
        // A frame with no definition starts no camera.
        assertNull(shadowOf(web).nextStartedActivityForResult)

        followLink(web, "tezukamuseumapp://controls/photo_frame?frame=standard")
        answerCamera(web, Activity.RESULT_OK, photo)
        answerScreen<PhotoFrameActivity>(web) { it.findViewById<View>(R.id.cancel_button).performClick() }
        answerCamera(web, Activity.RESULT_CANCELED)
        // After cancel the camera runs again, and cancelling it ends the flow with nothing more
        // started.
        assertNull(shadowOf(web).nextStartedActivityForResult)

        // A camera that answers OK without writing leaves an empty file: the frame shows alone.
        followLink(web, "tezukamuseumapp://controls/photo_frame?frame=standard")
        answerCamera(web, Activity.RESULT_OK)
        // A width of 300 shows that the frame's size is kept even without a photo.
        answerScreen<PhotoFrameActivity>(web) { assertEquals(300, (it.findViewById<ImageView>(R.id.photo_image_view).drawable as BitmapDrawable).bitmap.width) }
    }
}
