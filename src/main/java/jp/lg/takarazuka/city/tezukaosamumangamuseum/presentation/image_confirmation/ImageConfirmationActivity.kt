/*
 * Shows the photo at the URI passed to createIntent, scaled by Glide to fit inside the image view.
 * It closes with RESULT_OK or RESULT_USER_CANCEL, depending on which button is tapped. A back
 * press sets no result, so the caller then gets Android's default RESULT_CANCELED.
 */
package jp.lg.takarazuka.city.tezukaosamumangamuseum.presentation.image_confirmation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import androidx.databinding.DataBindingUtil
import jp.lg.takarazuka.city.tezukaosamumangamuseum.databinding.ActivityImageConfirmationBinding
import jp.lg.takarazuka.city.tezukaosamumangamuseum.R
import jp.lg.takarazuka.city.tezukaosamumangamuseum.glide.GlideApp

class ImageConfirmationActivity : AppCompatActivity() {
    companion object {
        private const val INTENT_EXTRA_NAME_PHOTO_URI = "INTENT_EXTRA_NAME_PHOTO_URI"
        /**
         * 101 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so a caller can tell the cancel
         * button apart from a back press.
         */
        const val RESULT_USER_CANCEL = 101

        fun createIntent(context: Context, photoUri: Uri): Intent {
            return Intent(context, ImageConfirmationActivity::class.java).apply {
                putExtra(INTENT_EXTRA_NAME_PHOTO_URI, photoUri)
            }
        }
    }

    /**
     * Lazy, so setContentView runs at the first access, which is the listener setup in onCreate
     * after super.onCreate.
     */
    private val binding by lazy { DataBindingUtil.setContentView<ActivityImageConfirmationBinding>(this, R.layout.activity_image_confirmation) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding.cancelButton.setOnClickListener(::dismissWithCancel)
        binding.okButton.setOnClickListener(::dismissWithOk)

        val photoUri = IntentCompat.getParcelableExtra(intent, INTENT_EXTRA_NAME_PHOTO_URI, Uri::class.java)
        // With no URI extra the image view stays empty, but both buttons still close the screen.
        photoUri?.let { uri ->
            GlideApp.with(binding.photoImageView).load(uri).centerInside().into(binding.photoImageView)
        }
    }

    private fun dismissWithOk(view: View) {
        setResult(RESULT_OK)
        if (!isFinishing) finish()
    }

    private fun dismissWithCancel(view: View) {
        setResult(RESULT_USER_CANCEL)
        if (!isFinishing) finish()
    }
}
