/*
 * Turns gallery keys into photos through PhotoSaver: keys lobby, hall and roof, with nothing saved
 * for hall, give two photos, lobby then roof.
 */
package jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.gallery

import android.content.Context
import photo.PhotoSaver

class GalleryPresenter(context: Context) {
    data class Photo(val path: String)

    private val photoSaver = PhotoSaver(context)

    /** The photos saved under the keys, in the keys' order; keys with no photo are left out. */
    fun loadPhotos(keys: List<String>): List<Photo> = keys.mapNotNull { photoSaver.load(it) }.map(::Photo)
}
