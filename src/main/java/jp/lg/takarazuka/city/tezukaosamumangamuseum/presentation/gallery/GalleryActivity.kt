/*
 * Shows up to four photos, chosen by string keys passed in the launching intent, and offers
 * sharing, closing and saving a screenshot to the device gallery. onCreate reads the keys, asks
 * GalleryPresenter for the matching photos and loads each one into its slot with Glide, with a
 * placeholder image for empty slots. saveScreenshot runs saveBitmap on an IO thread through an
 * RxJava Single. It shows a loading view until the work ends and reports the outcome with a toast
 * on the main thread. Subscriptions are held in a CompositeDisposable that onDestroy clears.
 */
package jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.gallery

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.format.DateFormat
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import jp.lg.takarazuka.city.tezukaosamumangamuseum.R
import jp.lg.takarazuka.city.tezukaosamumangamuseum.databinding.ActivityGalleryBinding
import jp.lg.takarazuka.city.tezukaosamumangamuseum.glide.GlideApp
import jp.lg.takarazuka.city.tezukaosamumangamuseum.util.ShareHelper

class GalleryActivity : AppCompatActivity() {
    companion object IntentFactory {
        private const val INTENT_EXTRA_NAME_KEYS = "INTENT_EXTRA_NAME_KEYS"

        /**
         * Builds the launch intent, copying the keys into an ArrayList, the form onCreate reads
         * back with getStringArrayListExtra.
         */
        fun createIntent(context: Context, keys: List<String>): Intent {
            val intent = Intent(context, GalleryActivity::class.java)
            intent.putExtra(INTENT_EXTRA_NAME_KEYS, ArrayList(keys))
            return intent
        }
    }

    /**
     * Created on first access, which also sets the content view, so it must not be touched before
     * onCreate; its first use there, after super.onCreate, inflates the layout.
     */
    private val binding: ActivityGalleryBinding by lazy {
        DataBindingUtil.setContentView(this, R.layout.activity_gallery)
    }
    private val presenter: GalleryPresenter by lazy {
        GalleryPresenter(this)
    }
    private val disposables = CompositeDisposable()

    /**
     * Encodes the bitmap as lossless PNG in memory, then writes it to shared picture storage and
     * ends by calling onSuccess or onError on the emitter; each failure branch returns right after
     * onError, so no later signal follows it.
     */
    private fun saveBitmap(bitmap: Bitmap, activity: GalleryActivity, it: SingleEmitter<Unit>) {
        val date = System.currentTimeMillis()
        val outputStream = ByteArrayOutputStream()
        val isCompressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        if (!isCompressed) {
            it.onError(Exception("Failed to compress a image."))
            return
        }

        val resolver = activity.contentResolver
        if (resolver == null) {
            it.onError(IOException("Can't obtain content resolver."))
            return
        }

        // From Android 10 on, the image is added through MediaStore without a file path; on older
        // versions a file is written in the public Pictures directory and then registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val file =
                    "tezukamus-" + DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis()) + ".png"
            val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val contentValues = ContentValues()
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, file)
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, date)
            // IS_PENDING keeps the new entry hidden from other apps until the bytes are written
            // and the flag is cleared further down.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, true)

            val imageUri = resolver.insert(collection, contentValues)
            if (imageUri == null) {
                it.onError(IOException("Failed to insert to content resolver."))
                return
            }

            try {
                // use closes the stream after writing; the elvis branch runs only when
                // openOutputStream returns null, and its return leaves saveBitmap without reaching
                // onSuccess.
                resolver.openOutputStream(imageUri)?.use { stream ->
                    stream.write(outputStream.toByteArray())
                } ?: run {
                    it.onError(IOException("Failed to open out put stream."))
                    return
                }

                contentValues.clear()
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, false)
                resolver.update(imageUri, contentValues, null, null)
                it.onSuccess(Unit)
            } catch (e: IOException) {
                it.onError(e)
            }
        } else {
            // Saves under Pictures/<app name>, creating the directory on first use.
            val directory = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    getString(R.string.app_name)
            )
            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    it.onError(Exception("Failed to make the directory."))
                    return
                }
            }

            try {
                val fileName = "tezukamus-" + DateFormat.format(
                        "yyyyMMddkkmmss",
                        System.currentTimeMillis()
                )
                var fileNameWithExt: String

                // Names have one-second resolution, so saves in the same second would clash; if
                // tezukamus-<stamp>.png exists, the loop tries -1, -2 and so on until a name is
                // free, e.g. the third save in one second becomes tezukamus-<stamp>-2.png.
                if (!File(directory, "$fileName.png").exists()){
                    fileNameWithExt = "$fileName.png"
                } else {
                    var i = 0
                    do {
                        fileNameWithExt = "$fileName-${++i}.png"
                    } while (File(directory, fileNameWithExt).exists())
                }

                val file = File(directory, fileNameWithExt)
                FileOutputStream(file).use { stream -> stream.write(outputStream.toByteArray()) }

                val values = ContentValues()
                values.put(MediaStore.Images.Media.TITLE, file.name)
                values.put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
                values.put(MediaStore.Images.Media.DATE_TAKEN, date)
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                // DATA carries the absolute path so the gallery entry points at the file just
                // written.
                values.put(MediaStore.Images.ImageColumns.DATA, file.absolutePath)
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                it.onSuccess(Unit)
            } catch (e: IOException) {
                it.onError(e)
            }
        }
    }

    private fun showLoading() {
        binding.loadingView.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        binding.loadingView.visibility = View.GONE
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size; the view must already be
     * laid out, since Bitmap.createBitmap rejects a zero width or height.
     */
    private fun captureView(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.layout(view.left, view.top, view.right, view.bottom)
        view.draw(canvas)
        return bitmap
    }

    private fun onShareClicked(view: View) {
        // Captures the photo area as it appears on screen and passes the bitmap to ShareHelper.
        ShareHelper.share(this, captureView(binding.photosArea))
    }

    private fun onCloseClicked(view: View) {
        // The isFinishing check skips finish when the activity is already closing, e.g. after a
        // second tap.
        if (!isFinishing) {
            finish()
        }
    }

    private fun hideLoadingOnFinish() {
        hideLoading()
    }

    fun showStoragePermissionError() {
        Toast.makeText(
                this,
                R.string.activity_gallery_msg_storage_permission,
                Toast.LENGTH_LONG
        ).show()
    }

    fun showStorageError() {
        Toast.makeText(this, R.string.activity_gallery_msg_storage_permission, Toast.LENGTH_LONG).show()
    }

    /**
     * Shows the loading view first, then does the encoding and writing off the main thread.
     */
    fun saveScreenshot(bitmap: Bitmap) {
        showLoading()

        val disposable = Single.create<Unit> {
            saveBitmap(bitmap, this, it)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { hideLoadingOnFinish() }
            .subscribe({
                Toast.makeText(
                    this,
                    R.string.activity_gallery_msg_storage_success,
                    Toast.LENGTH_SHORT
                ).show()
            }) {
                Toast.makeText(
                    this,
                    R.string.activity_gallery_msg_storage_failure,
                    Toast.LENGTH_SHORT
                ).show()
            }
        // Kept so that onDestroy can dispose a save that is still running.
        disposable.addTo(disposables)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.shareButton.setOnClickListener(::onShareClicked)
        binding.closeButton.setOnClickListener(::onCloseClicked)

        // A missing extra yields an empty list, so every slot shows the placeholder.
        val keys = intent.getStringArrayListExtra(INTENT_EXTRA_NAME_KEYS)?.toList() ?: listOf()
        val photos = presenter.loadPhotos(keys)

        // Slots fill in order: with two photos, slots 1 and 2 show photos[0] and photos[1] cropped
        // to fill, and slots 3 and 4 show the placeholder fitted inside; photos after the fourth
        // are not shown.
        if (photos.isNotEmpty()) {
            GlideApp.with(binding.photo1).load(photos[0].path).centerCrop().into(binding.photo1)
        } else {
            GlideApp.with(binding.photo1).load(R.mipmap.ic_reward_completed).fitCenter().into(binding.photo1)
        }
        if (photos.size > 1) {
            GlideApp.with(binding.photo2).load(photos[1].path).centerCrop().into(binding.photo2)
        } else {
            GlideApp.with(binding.photo2).load(R.mipmap.ic_reward_completed).fitCenter().into(binding.photo2)
        }
        if (photos.size > 2) {
            GlideApp.with(binding.photo3).load(photos[2].path).centerCrop().into(binding.photo3)
        } else {
            GlideApp.with(binding.photo3).load(R.mipmap.ic_reward_completed).fitCenter().into(binding.photo3)
        }
        if (photos.size > 3) {
            GlideApp.with(binding.photo4).load(photos[3].path).centerCrop().into(binding.photo4)
        } else {
            GlideApp.with(binding.photo4).load(R.mipmap.ic_reward_completed).fitCenter().into(binding.photo4)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes a save that is still pending, so its result toast is not shown after
        // destruction.
        disposables.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up button closes the screen, while the result of super is still returned.
        if (item.itemId == android.R.id.home && !isFinishing) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the permission result, together with this activity, on to ShareHelper.
        ShareHelper.onRequestPermissionsResult(this, requestCode, grantResults)
    }
}
