/*
 * find reads and parses frames.json on every call and returns null for a name the file lacks,
 * while a malformed entry throws JSONException. loadFrame returns null when the image asset is
 * missing.
 */
package renderer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import model.PhotoFrame
import org.json.JSONObject
import java.io.IOException

/**
 * The photo frames that ship in the assets: their definitions in frames.json, and the image of
 * each in frames/NAME.png.
 */
class FrameRenderer(private val context: Context) {
    fun find(name: String): PhotoFrame? {
        val frames = context.assets.open("frames.json").bufferedReader().use { JSONObject(it.readText()) }
        val frame = frames.optJSONObject(name) ?: return null
        val size = frame.getJSONArray("size")
        // An entry such as photo: [0, 0, 300, 400] becomes a Rect at 0, 0 with width 300 and
        // height 400.
        fun rect(key: String) = frame.getJSONArray(key).let { PhotoFrame.Rect(it.getInt(0), it.getInt(1), it.getInt(2), it.getInt(3)) }
        return PhotoFrame(name, PhotoFrame.Size(size.getInt(0), size.getInt(1)), rect("photo"), rect("frame"))
    }

    fun loadFrame(name: String): Bitmap? {
        return try {
            context.assets.open("frames/$name.png").use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        }
    }
}
