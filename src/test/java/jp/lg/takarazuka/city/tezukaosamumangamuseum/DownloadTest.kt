/*
 * Serves fixed bytes from an in-process HTTP server and downloads them through the app's download
 * link, capturing the save through Robolectric's content resolver. The assertions follow the
 * MediaStore path used from Android Q on.
 */
package jp.lg.takarazuka.city.tezukaosamumangamuseum

import android.provider.MediaStore
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val image = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        // Built with java.util.Base64, independently of the app's own encoding.
        val expected = "Basic " + Base64.getEncoder().encodeToString("museum:museum".toByteArray())
        // Port 0 lets the system pick a free port, which is read back through server.address.
        server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/") { exchange ->
            val status = when {
                // Credentials are checked first, so wrong ones give 401 even for the served path.
                exchange.requestHeaders.getFirst("Authorization") != expected -> 401
                exchange.requestURI.path == "/images/badge.png" -> 200
                else -> 404
            }
            exchange.responseHeaders.add("Content-Type", "image/png")
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(status, if (status == 200) image.size.toLong() else -1)
            if (status == 200) exchange.responseBody.write(image)
            exchange.close()
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun download(path: String): String? {
        val activity = startWebScreen("http://localhost:${server.address.port}/index.html", resume = false).get()
        // The link's relative path resolves against the page URL, so images/badge.png requests
        // /images/badge.png from this server.
        followLink(activity, "tezukamuseumapp://controls/download?url=$path")
        // The download ends asynchronously, and the toast marks its end.
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(android.view.View.GONE, activity.findViewById<android.view.View>(R.id.progress_bar).visibility)
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun downloadsWithBasicAuthAndSavesToThePictures() {
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        val saved = ByteArrayOutputStream()
        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // The insert will return the collection URI with id 1, so a stream registered there before
        // the download captures the written bytes.
        resolver.registerOutputStream(collection.buildUpon().appendPath("1").build(), saved)
        resolver.setNextDatabaseIdForInserts(1)

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.download_success_message), download("images/badge.png"))
        // single() also proves that there was exactly one insert.
        val insert = resolver.insertStatements.single()
        assertEquals(collection, insert.uri)
        assertEquals("badge.png", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // The MIME type comes from the server's Content-Type header.
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertArrayEquals(image, saved.toByteArray())
    }

    @Test
    fun missingImageShowsTheFailureAndSavesNothing() {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.download_failure_message), download("images/missing.png"))
        // The 404 fails before save, so nothing is inserted.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication().contentResolver).insertStatements.size)
    }
}
