// Binding of the layout named after this class, as data binding generates it: one field for each
// view with an id that the activity uses.
package jp.lg.takarazuka.city.tezukaosamumangamuseum.databinding

import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.databinding.ViewDataBinding
import jp.lg.takarazuka.city.tezukaosamumangamuseum.R

/**
 * Every lookup ends in !!, so building the binding throws a NullPointerException when the layout
 * lacks one of these ids.
 */
class ActivityGalleryBinding(root: View) : ViewDataBinding(root) {
    /**
     * The shared screenshot is as wide as this grid.
     */
    val photosArea: GridLayout = root.findViewById(R.id.photos_area)!!
    /**
     * The slots fill in key order with the saved photos first; the gallery test expects the slots
     * without a photo to show one fixed colour.
     */
    val photo1: ImageView = root.findViewById(R.id.photo1)!!
    val photo2: ImageView = root.findViewById(R.id.photo2)!!
    val photo3: ImageView = root.findViewById(R.id.photo3)!!
    val photo4: ImageView = root.findViewById(R.id.photo4)!!
    val shareButton: Button = root.findViewById(R.id.share_button)!!
    val closeButton: Button = root.findViewById(R.id.close_button)!!
    val loadingView: ProgressBar = root.findViewById(R.id.loading_view)!!
}
