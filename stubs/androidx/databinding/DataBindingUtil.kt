// Stand-in for the data binding runtime (androidx.databinding:databinding-runtime), which the
// registries here do not serve. Sets the layout as the activity's content and binds it with the
// class that data binding names after the layout: layout "activity_gallery" gets
// <package>.databinding.ActivityGalleryBinding, built from the layout's root view.
package androidx.databinding

import android.app.Activity
import android.view.View
import android.view.ViewGroup

object DataBindingUtil {
    @JvmStatic
    fun <T : ViewDataBinding> setContentView(activity: Activity, layoutId: Int): T {
        activity.setContentView(layoutId)
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // This finds the binding class by reflection on the layout name, where the library asks
        // its generated DataBinderMapper.
        val className = activity.resources.getResourceEntryName(layoutId)
            .split('_').joinToString("") { it.replaceFirstChar(Char::uppercaseChar) } + "Binding"
        @Suppress("UNCHECKED_CAST")
        return Class.forName("${activity.packageName}.databinding.$className")
            .getConstructor(View::class.java).newInstance(root) as T
    }
}
