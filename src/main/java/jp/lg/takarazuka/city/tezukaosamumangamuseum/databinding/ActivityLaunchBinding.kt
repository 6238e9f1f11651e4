// Binding of the layout named after this class, as data binding generates it: one field for each
// view with an id that the activity uses.
package jp.lg.takarazuka.city.tezukaosamumangamuseum.databinding

import android.view.View
import androidx.databinding.ViewDataBinding
import com.yqritc.scalablevideoview.ScalableVideoView
import jp.lg.takarazuka.city.tezukaosamumangamuseum.R

class ActivityLaunchBinding(root: View) : ViewDataBinding(root) {
    /**
     * Plays the intro clip; the web screen opens shortly after the clip ends, or at once on a
     * playback error.
     */
    val videoView: ScalableVideoView = root.findViewById(R.id.video_view)!!
}
