/*
 * Each WithPermissionCheck call stores its argument in the object before calling check, then runs
 * the action at once or leaves a request open. The activity must pass the answer to
 * onRequestPermissionsResult, which routes it by request code and replays the action with the
 * stored argument. Each action has a single slot that lives as long as the process, so a second
 * call made before the answer replaces the first.
 */
package permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.web.WebActivity

/**
 * Runs the web screen's actions once the permission that each needs on the running Android is
 * held, asking the user for it first where it is not.
 */
object Permissions {
    private const val REQUEST_DOWNLOAD_IMAGE = 10
    private const val REQUEST_START_IMAGE_CAPTURE = 11

    private var pendingDownloadUrl: String? = null
    private var pendingCaptureRequestCode = 0

    /** Writing to the shared pictures needs WRITE_EXTERNAL_STORAGE before Android Q, nothing from Q on. */
    val storagePermission: String?
        get() = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) Manifest.permission.WRITE_EXTERNAL_STORAGE else null

    fun downloadImageWithPermissionCheck(activity: WebActivity, url: String) {
        pendingDownloadUrl = url
        if (check(activity, storagePermission, REQUEST_DOWNLOAD_IMAGE)) activity.downloadImage(url)
    }

    fun startImageCaptureWithPermissionCheck(activity: WebActivity, requestCode: Int) {
        pendingCaptureRequestCode = requestCode
        if (check(activity, Manifest.permission.CAMERA, REQUEST_START_IMAGE_CAPTURE)) activity.startImageCapture(requestCode)
    }

    fun onRequestPermissionsResult(activity: WebActivity, requestCode: Int, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_DOWNLOAD_IMAGE -> when {
                // When no URL is stored, nothing runs.
                granted(grantResults) -> activity.downloadImage(pendingDownloadUrl ?: return)
                // No rationale after a denial usually means the user asked not to be asked again,
                // and that case gets the other message.
                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) -> activity.showSaveFailure()
                else -> activity.showSaveFailureMessage()
            }
            // A denied camera request does nothing.
            REQUEST_START_IMAGE_CAPTURE -> if (granted(grantResults)) activity.startImageCapture(pendingCaptureRequestCode)
        }
    }

    /** True when [permission] is held or null; else asks for it under [requestCode] and returns false. */
    fun check(activity: Activity, permission: String?, requestCode: Int): Boolean {
        // A null permission means none is needed, as for storage from Android Q on.
        if (permission == null || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
        return false
    }

    /**
     * An empty result, as from an interrupted request, counts as denied.
     */
    fun granted(grantResults: IntArray) = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
}
