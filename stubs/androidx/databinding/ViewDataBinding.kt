// Stand-in for the data binding runtime (androidx.databinding:databinding-runtime), which the
// registries here do not serve: the base class of the app's binding classes.
package androidx.databinding

import android.view.View

/**
 * It has only root, unlike the library, which also has executePendingBindings.
 */
abstract class ViewDataBinding(val root: View)
