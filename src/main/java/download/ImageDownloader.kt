/*
 * Fetches an image over HTTP when the returned Single is subscribed, and stores it among the
 * shared images. download sends optional Basic credentials, rejects non-2xx replies and reads the
 * whole body into memory before calling save, so a failed fetch writes nothing. save uses a
 * pending MediaStore insert from Android Q and a file in the public pictures directory before it.
 * Exceptions thrown inside the callable become the Single's error.
 */
package download

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import io.reactivex.rxjava3.core.Single
import jp.lg.takarazuka.city.tezukaosamumangamuseum.R
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

/** Downloads an image and saves it to the device's pictures, where the gallery apps find it. */
class ImageDownloader private constructor(private val context: Context) {
    data class Credentials(val username: String, val password: String)

    companion object {
        /**
         * Keeps the application context, so a downloader that outlives an activity does not hold
         * on to that activity.
         */
        fun from(context: Context) = ImageDownloader(context.applicationContext)
    }

    /** Emits the URI of the saved image; fails on a connection or HTTP error. */
    fun download(url: String, fileName: String, credentials: Credentials?): Single<Uri> = Single.fromCallable {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            if (credentials != null) {
                // NO_WRAP keeps the header value on one line; username a and password b give a:b,
                // which is sent as Basic YTpi.
                val token = Base64.encodeToString("${credentials.username}:${credentials.password}".toByteArray(), Base64.NO_WRAP)
                connection.setRequestProperty("Authorization", "Basic $token")
            }
            // Reading responseCode sends the request; a 401 or a 404, for example, ends the
            // download here with an IOException.
            if (connection.responseCode !in 200..299) {
                throw IOException("HTTP ${connection.responseCode}: $url")
            }
            val bytes = connection.inputStream.use { it.readBytes() }
            // The server's Content-Type wins; without it the type is guessed from the file name,
            // so badge.png gives image/png, and the type may stay null.
            save(fileName, connection.contentType ?: URLConnection.guessContentTypeFromName(fileName), bytes)
        } finally {
            connection.disconnect()
        }
    }

    private fun save(fileName: String, mimeType: String?, bytes: ByteArray): Uri {
        val resolver = context.contentResolver
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Hidden from other apps until the bytes are written.
            values.put(MediaStore.MediaColumns.IS_PENDING, true)
            val uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
                ?: throw IOException("Failed to insert to content resolver.")
            (resolver.openOutputStream(uri) ?: throw IOException("Failed to open output stream.")).use { it.write(bytes) }
            // Cleared so that the update changes only IS_PENDING.
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, false)
            resolver.update(uri, values, null, null)
            return uri
        }
        val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name))
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("Failed to make the directory.")
        }
        val file = File(directory, fileName)
        file.writeBytes(bytes)
        values.put(MediaStore.Images.ImageColumns.DATA, file.absolutePath)
        // When the insert returns null, the file URI is emitted instead.
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: Uri.fromFile(file)
    }
}
