// Binding of the layout named after this class, as data binding generates it: one field for each
// view with an id that the activity uses.
package jp.lg.takarazuka.city.tezukaosamumangamuseum.databinding

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.databinding.ViewDataBinding
import jp.lg.takarazuka.city.tezukaosamumangamuseum.R

class WebBinding(root: View) : ViewDataBinding(root) {
    /**
     * JavaScript is enabled on this view.
     */
    val webView: WebView = root.findViewById(R.id.web_view)!!
    /**
     * Visible while the first page loads and hidden once it finishes; it is also hidden after a
     * download ends.
     */
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)!!
}
