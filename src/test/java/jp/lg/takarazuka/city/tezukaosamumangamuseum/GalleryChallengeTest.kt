/*
 * Seeds PhotoSaver with small single-colour images, then opens the gallery through a challenge
 * link that names three keys. It checks each slot's centre colour, the shared screenshot and the
 * return to the web screen. Native graphics mode gives the bitmaps real pixels for the colour
 * checks.
 */
package jp.lg.takarazuka.city.tezukaosamumangamuseum

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.gallery.GalleryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import photo.PhotoSaver
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryChallengeTest {
    private fun savePhoto(key: String, color: Int) {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.filesDir, "$key.png")
        // An 8x8 PNG is lossless, so the slot's centre pixel keeps the exact colour.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        PhotoSaver(app).save(key, Uri.fromFile(file).toString(), key)
    }

    /**
     * Assumes the slot's drawable is a BitmapDrawable; anything else fails the cast.
     */
    private fun centerColor(view: ImageView) = (view.drawable as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 2) }

    @Test
    fun showsTheKeysPhotosSharesThemAndLoadsTheRedirectOnReturn() {
        savePhoto("lobby", Color.RED)
        savePhoto("roof", Color.BLUE)
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        val saved = ByteArrayOutputStream()
        resolver.registerOutputStream(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).buildUpon().appendPath("1").build(), saved)
        // The screenshot's insert returns id 1, the URI whose stream is registered above, so its
        // bytes land in saved.
        resolver.setNextDatabaseIdForInserts(1)
        val redirect = "http://localhost:8080/app/gallery-done.html"
        val web = startWebScreen().get()
        // hall has no photo, so two photos fill the first slots: lobby, then roof.
        followLink(web, "tezukamuseumapp://controls/gallery?mode=challenge&keys=lobby,hall,roof&redirect=$redirect")

        val gallery = answerScreen<GalleryActivity>(web) { gallery ->
            val slots = listOf(R.id.photo1, R.id.photo2, R.id.photo3, R.id.photo4).map { gallery.findViewById<ImageView>(it) }
            // Images arrive asynchronously, so the test waits for all four slots.
            waitFor { slots.all { it.drawable != null } }
            assertEquals(listOf(Color.RED, Color.BLUE), slots.take(2).map(::centerColor))
            // The two slots beyond the photos show one fixed colour.
            assertEquals(Color.parseColor("#f5b301"), centerColor(slots[2]))
            assertEquals(Color.parseColor("#f5b301"), centerColor(slots[3]))

            gallery.findViewById<View>(R.id.share_button).performClick()
            waitFor { ShadowToast.getLatestToast() != null }
            assertEquals(gallery.getString(R.string.activity_gallery_msg_storage_success), ShadowToast.getTextOfLatestToast())
            assertEquals("image/png", resolver.insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
            val shot = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size())
            // The screenshot is exactly as wide as the photo grid.
            assertEquals(gallery.findViewById<View>(R.id.photos_area).width, shot.width)
            // A point a quarter of the way in from the top left falls on lobby's red photo.
            assertEquals(Color.RED, shot.getPixel(shot.width / 4, shot.height / 4))
            gallery.findViewById<View>(R.id.close_button).performClick()
        }
        // Close finishes the gallery, and the web screen loads the link's redirect.
        assertTrue(gallery.isFinishing)
        assertEquals(redirect, shadowOf(webView(web)).lastLoadedUrl)
    }
}
