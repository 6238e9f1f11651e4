/*
 * Drives the camera challenge link through the web screen. Following the link asks for the camera,
 * the camera's answer opens the confirmation screen, and that screen's buttons decide whether a
 * photo is stored under the link's key. Results are read back through GalleryPresenter and
 * PhotoSaver.
 */
package jp.lg.takarazuka.city.tezukaosamumangamuseum

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.gallery.GalleryPresenter
import jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.image_confirmation.ImageConfirmationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraChallengeTest {
    private val redirect = "http://localhost:8080/app/challenge-done.html"
    /**
     * The redirect goes into the link unencoded; it holds no & or #, so it stays one query value.
     */
    private val link = "tezukamuseumapp://controls/camera?mode=challenge&key=statue&redirect=$redirect&name=Statue"

    @Test
    fun confirmedPhotoIsSavedUnderItsKeyAndTheRedirectLoads() {
        val web = startWebScreen().get()
        followLink(web, link)
        answerCamera(web, Activity.RESULT_OK)
        answerScreen<ImageConfirmationActivity>(web) { it.findViewById<View>(R.id.ok_button).performClick() }

        val photos = GalleryPresenter(web).loadPhotos(listOf("statue"))
        assertEquals(1, photos.size)
        // The stored value must be a file URI of a JPEG; the path doubles as the failure message.
        assertTrue(photos[0].path, photos[0].path.startsWith("file:") && photos[0].path.contains(".jpg"))
        assertEquals(redirect, shadowOf(webView(web)).lastLoadedUrl)
    }

    @Test
    fun cancelCapturesAgainWhileBackAndACancelledCameraSaveNothing() {
        val web = startWebScreen().get()
        followLink(web, link)
        answerCamera(web, Activity.RESULT_OK)
        answerScreen<ImageConfirmationActivity>(web) { it.findViewById<View>(R.id.cancel_button).performClick() }
        answerCamera(web, Activity.RESULT_OK)
        // Leaving the second confirmation screen with back gives no result, and no camera follows.
        answerScreen<ImageConfirmationActivity>(web) // back: no result
        assertNull(shadowOf(web).nextStartedActivityForResult)

        followLink(web, link)
        // A cancelled camera stores nothing, so load returns null and the key drops out of the
        // list.
        answerCamera(web, Activity.RESULT_CANCELED)
        assertEquals(emptyList<GalleryPresenter.Photo>(), GalleryPresenter(web).loadPhotos(listOf("statue")))
        assertNull(shadowOf(web).nextStartedActivityForResult)
    }

    @Test
    fun capturesOnlyOnceTheCameraPermissionIsGranted() {
        val web = startWebScreen().get()
        shadowOf(web.application).denyPermissions(Manifest.permission.CAMERA)
        followLink(web, link)
        val request = shadowOf(web).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The permission dialog is recorded as a started activity, and this read also takes it off
        // the queue.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(web).nextStartedActivityForResult.intent.action)
        // A denial starts nothing, as Permissions.onRequestPermissionsResult does nothing for a
        // denied camera.
        web.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(shadowOf(web).nextStartedActivityForResult)

        // A later grant replays the capture with the stored request code.
        web.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        answerCamera(web, Activity.RESULT_OK)
        assertEquals(ImageConfirmationActivity::class.java.name, shadowOf(web).nextStartedActivityForResult.intent.component?.className)
    }
}
