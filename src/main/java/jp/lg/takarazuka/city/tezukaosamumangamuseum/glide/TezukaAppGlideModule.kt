/*
 * Registers the app's Glide module, from which Glide generates the GlideApp API; applyOptions
 * leaves the builder's defaults unchanged.
 */
package jp.lg.takarazuka.city.tezukaosamumangamuseum.glide

import android.content.Context
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class TezukaAppGlideModule : AppGlideModule() {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
    }
}
