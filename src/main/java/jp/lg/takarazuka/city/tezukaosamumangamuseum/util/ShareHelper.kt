/*
 * share parks the bitmap in pendingBitmap, then either saves it at once or leaves a permission
 * request open under its own request code. The activity must forward the answer to
 * onRequestPermissionsResult, which takes the bitmap only once and then saves it or shows one of
 * two errors.
 */
package jp.lg.takarazuka.city.tezukaosamumangamuseum.util

import android.Manifest
import android.graphics.Bitmap
import androidx.core.app.ActivityCompat
import jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.gallery.GalleryActivity
import permission.Permissions

/** Saves the gallery's screenshot once storage may be written, asking for the permission where needed. */
object ShareHelper {
    private const val REQUEST_SAVE_SCREENSHOT = 20

    private var pendingBitmap: Bitmap? = null

    fun share(activity: GalleryActivity, bitmap: Bitmap) {
        pendingBitmap = bitmap
        if (Permissions.check(activity, Permissions.storagePermission, REQUEST_SAVE_SCREENSHOT)) {
            pendingBitmap = null
            activity.saveScreenshot(bitmap)
        }
    }

    fun onRequestPermissionsResult(activity: GalleryActivity, requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQUEST_SAVE_SCREENSHOT) return
        val bitmap = pendingBitmap ?: return
        pendingBitmap = null
        when {
            Permissions.granted(grantResults) -> activity.saveScreenshot(bitmap)
            // No rationale after a denial usually means the user asked not to be asked again, and
            // that case gets the other message.
            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) -> activity.showStoragePermissionError()
            else -> activity.showStorageError()
        }
    }
}
