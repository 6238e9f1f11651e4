/*
 * Stores the URI under the key and the name under key.name in private preferences; apply writes in
 * the background, and load returns only the URI.
 */
package photo

import android.content.Context

/**
 * Keeps the URI of each challenge photo under its key, with the name the page gave it, so that
 * the gallery can show the photos again.
 */
class PhotoSaver(context: Context) {
    private val preferences = context.getSharedPreferences("photos", Context.MODE_PRIVATE)

    fun save(key: String, uri: String, name: String?) {
        preferences.edit().putString(key, uri).putString("$key.name", name).apply()
    }

    fun load(key: String): String? = preferences.getString(key, null)
}
