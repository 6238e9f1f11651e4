/*
 * Builds one bitmap from an optional photo URI and an optional PhotoFrame read from the intent,
 * then shows it. onCreate composes the image synchronously and hands it to showImage, which owns
 * currentBitmap and recycles the bitmap it replaces. Sharing reads currentBitmap, encodes and
 * writes it on the io scheduler, and then, back on the main thread, opens a chooser through
 * FileProvider or shows a toast. The progress overlay stays visible until doFinally runs.
 * Subscriptions are held in disposables, which onDestroy clears before the bitmap is released.
 */
package jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.photo_frame

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import androidx.databinding.DataBindingUtil
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import io.reactivex.rxjava3.schedulers.Schedulers
import jp.lg.takarazuka.city.tezukaosamumangamuseum.databinding.ActivityPhotoFrameBinding
import jp.lg.takarazuka.city.tezukaosamumangamuseum.R
import model.PhotoFrame
import renderer.FrameRenderer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Shows a photo composited into a frame, shares it as a JPEG, and returns RESULT_OK or
 * RESULT_USER_CANCEL to the caller.
 */
class PhotoFrameActivity : AppCompatActivity() {
    companion object {
        private const val INTENT_EXTRA_NAME_PHOTO_URI = "INTENT_EXTRA_NAME_PHOTO_URI"
        private const val INTENT_EXTRA_NAME_PHOTO_FRAME = "INTENT_EXTRA_NAME_PHOTO_FRAME"
        /**
         * Distinct from RESULT_OK and RESULT_CANCELED, so the cancel button and a back press give
         * different results.
         */
        const val RESULT_USER_CANCEL = 101

        /**
         * uri may be null; loadPhotoWithFrame then shows the frame alone.
         */
        fun createIntent(context: Context, uri: Uri?, photoFrame: PhotoFrame): Intent {
            return Intent(context, PhotoFrameActivity::class.java).apply {
                putExtra(INTENT_EXTRA_NAME_PHOTO_URI, uri)
                putExtra(INTENT_EXTRA_NAME_PHOTO_FRAME, photoFrame)
            }
        }
    }

    private val binding by lazy { DataBindingUtil.setContentView<ActivityPhotoFrameBinding>(this, R.layout.activity_photo_frame) }
    private val frameRenderer by lazy { FrameRenderer(this) }

    private val disposables = CompositeDisposable()

    /**
     * The only reference to the displayed bitmap; replace it only through showImage so that the
     * old one gets recycled.
     */
    private var currentBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding.shareButton.setOnClickListener(::onShareClick)
        binding.cancelButton.setOnClickListener(::dismissWithCancel)
        binding.okButton.setOnClickListener(::dismissWithOk)

        val photoUri = IntentCompat.getParcelableExtra(intent, INTENT_EXTRA_NAME_PHOTO_URI, Uri::class.java)
        val photoFrame = IntentCompat.getParcelableExtra(intent, INTENT_EXTRA_NAME_PHOTO_FRAME, PhotoFrame::class.java)

        val photoWithFrame = loadPhotoWithFrame(photoUri, photoFrame)
        showImage(photoWithFrame) // Pass a nullable Bitmap
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes a pending share first, so it can't start on the bitmap recycled next.
        disposables.clear()
        showImage(null)
    }

    private fun dismissWithOk(view: View) {
        setResult(RESULT_OK)
        if (!isFinishing) finish()
    }

    private fun dismissWithCancel(view: View) {
        setResult(RESULT_USER_CANCEL)
        if (!isFinishing) finish()
    }

    private fun onShareClick(view: View) {
        shareImage()
    }

    private fun showImage(bitmap: Bitmap?) {
        // Recycles the previous bitmap before the view receives the new one; passing null, as
        // onDestroy does, clears both the field and the view.
        currentBitmap?.let { if (!it.isRecycled) it.recycle() }
        currentBitmap = bitmap
        binding.photoImageView.setImageBitmap(bitmap)
    }

    private fun shareImage() {
        // The overlay goes up first, so the null branch below has to hide it again itself.
        showProgress()
        val bitmap = currentBitmap
        if (bitmap == null) { // Check for null bitmap before proceeding
            Log.w("PhotoFrameActivity", "Share image is null")
            Toast.makeText(this, R.string.share_error, Toast.LENGTH_SHORT).show()
            hideProgress()
            return // Return early if bitmap is null
        }
        // Compression and the file write run on io. doFinally hides the overlay after either
        // success or error, and addTo lets onDestroy dispose the work.
        Single.create<File> { emitter -> writeShareImage(bitmap, emitter) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(::onShareFinished)
                .subscribe(::onShareFileReady, ::onShareError)
                .addTo(disposables)
    }

    private fun onShareFinished() {
        hideProgress()
    }

    private fun onShareFileReady(file: File) {
        startShareChooser(file)
    }

    private fun onShareError(throwable: Throwable) {
        showShareError(throwable)
    }

    private fun startShareChooser(file: File) {
        // The authority string must match the FileProvider declared for this app, and the file
        // must lie under a path that provider exposes; otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "jp.lg.takarazuka.city.tezukaosamumangamuseum.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the app picked in the chooser open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, null))
    }

    private fun writeShareImage(image: Bitmap, emitter: SingleEmitter<File>) {
        // Compresses in memory first, so a failed encode leaves no file behind; quality is 80 out
        // of 100.
        val byteArrayOutputStream = ByteArrayOutputStream()
        if (!image.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)) {
            Log.w("PhotoFrameActivity", "Failed to compress share image")
            emitter.onError(IllegalStateException())
            return
        }

        val sharedFileDir = File(cacheDir, "share_images")
        // Created on demand under cacheDir and reused if it already exists; a failed mkdirs ends
        // the Single with an error.
        if (!sharedFileDir.exists() && !sharedFileDir.mkdirs()) {
            Log.w("PhotoFrameActivity", "Failed to create share images directory")
            emitter.onError(FileSystemException(sharedFileDir))
            return
        }

        val name = "tezukamus-" + DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis())
        // Avoids overwriting an earlier share from the same second. If tezukamus-<stamp>.jpg
        // exists, the loop tries -1, -2 and so on; with the base name and -1 both taken, for
        // example, it picks tezukamus-<stamp>-2.jpg.
        var count = 0
        var fileName = "$name.jpg"
        if (File(sharedFileDir, fileName).exists()) {
            do {
                count++
                fileName = "$name-$count.jpg"
            } while (File(sharedFileDir, fileName).exists())
        }
        val file = File(sharedFileDir, fileName)

        // A write failure is reported through the emitter rather than thrown, so onShareError
        // shows the toast.
        try {
            FileOutputStream(file).use { fileOutputStream -> // Use use for auto-closing
                fileOutputStream.write(byteArrayOutputStream.toByteArray())
            }
        } catch (e: Exception) {
            file.deleteOnExit()
            Log.w("PhotoFrameActivity", "Failed to write share image", e)
            emitter.onError(e)
            return
        }

        emitter.onSuccess(file)
    }

    private fun showShareError(throwable: Throwable) {
        Toast.makeText(this, R.string.share_error, Toast.LENGTH_SHORT).show()
    }

    // Show and hide progress overlay
    private fun showProgress() {
        binding.progressView.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        binding.progressView.visibility = View.GONE
    }

    /**
     * There are three cases. No photo gives the frame bitmap itself, or null when there is no
     * frame. A photo with a frame that loads gives a new canvas of photoFrame.size. Otherwise,
     * including when the frame fails to load, the result is the rotated photo alone.
     */
    private fun loadPhotoWithFrame(photoUri: Uri?, photoFrame: PhotoFrame?): Bitmap? {
        if (photoUri == null) {
            // 写真無し
            return if (photoFrame != null) {
                frameRenderer.loadFrame(photoFrame.name)
            } else {
                null
            }
        }

        if (photoFrame != null) {
            // 写真あり, フレームあり
            val frameBitmap = frameRenderer.loadFrame(photoFrame.name)
            if (frameBitmap != null) {
                // ARGB_8888 keeps transparency, so any area covered by neither the photo nor the
                // frame stays transparent.
                val resultBitmap = Bitmap.createBitmap(photoFrame.size.width, photoFrame.size.height, Bitmap.Config.ARGB_8888)
                Canvas(resultBitmap).apply {
                    val photoBitmap = decodeRotatedBitmap(photoUri.path)
                    if (photoBitmap != null) {
                        // extractThumbnail scales and center-crops the photo to exactly
                        // photo.width by photo.height, and it is drawn with its top-left corner at
                        // photo.x, photo.y. For example, a 3000x4000 photo in a 600x600 slot is
                        // scaled to 600x800 and cropped to the middle 600 rows.
                        drawBitmap(
                                ThumbnailUtils.extractThumbnail(
                                        photoBitmap,
                                        photoFrame.photo.width, photoFrame.photo.height
                                ),
                                photoFrame.photo.x.toFloat(),
                                photoFrame.photo.y.toFloat(),
                                null
                        )
                        // The full-size decoded photo is freed right after drawing; the frame is
                        // drawn next, so it sits on top of the photo.
                        if (!photoBitmap.isRecycled) photoBitmap.recycle()
                    }
                    // The frame bitmap is stretched from its own full size into the frame rect, so
                    // it need not be decoded at that size.
                    drawBitmap(
                            frameBitmap,
                            Rect(0, 0, frameBitmap.width, frameBitmap.height),
                            Rect(
                                    photoFrame.frame.x,
                                    photoFrame.frame.y,
                                    photoFrame.frame.x + photoFrame.frame.width,
                                    photoFrame.frame.y + photoFrame.frame.height
                            ),
                            null
                    )
                }
                return resultBitmap
            }
        }

        // 写真あり, フレーム無し
        return decodeRotatedBitmap(photoUri.path)
    }

    private fun decodeRotatedBitmap(path: String?): Bitmap? {
        if (null == path) return null

        // Null when the file can't be decoded, e.g. empty, unreadable or not a file path.
        val bitmap = BitmapFactory.decodeFile(path) ?: return null
        // Copies the decoded bitmap through the EXIF matrix so the result is upright. For a 90 or
        // 270 degree rotation, width and height swap, so 4000x3000 becomes 3000x4000.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, getExifRotationMatrix(path), false)
    }

    private fun getExifRotationMatrix(path: String): Matrix {
        val orientation = ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
        // Only the three plain rotations are handled; mirrored, normal and undefined orientations
        // return an identity matrix, which leaves the pixels as decoded.
        val degree = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return Matrix()
        }

        return Matrix().apply { postRotate(degree) }
    }
}
