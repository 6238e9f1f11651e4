// Binding of the layout named after this class, as data binding generates it: one field for each
// view with an id that the activity uses.
package jp.lg.takarazuka.city.tezukaosamumangamuseum.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.databinding.ViewDataBinding
import jp.lg.takarazuka.city.tezukaosamumangamuseum.R

class ActivityPhotoFrameBinding(root: View) : ViewDataBinding(root) {
    /**
     * Shows the photo and frame drawn together, sized to the frame rather than to the photo.
     */
    val photoImageView: ImageView = root.findViewById(R.id.photo_image_view)!!
    val cancelButton: Button = root.findViewById(R.id.cancel_button)!!
    /**
     * Each press opens a chooser that sends the composite as a JPEG through a new cached file.
     */
    val shareButton: Button = root.findViewById(R.id.share_button)!!
    /**
     * OK makes the web screen load the redirect.
     */
    val okButton: Button = root.findViewById(R.id.ok_button)!!
    val progressView: ProgressBar = root.findViewById(R.id.progress_view)!!
}
