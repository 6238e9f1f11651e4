/*
 * Parcelable through @Parcelize, so a frame can travel in an Intent or Bundle; FrameRenderer.find
 * builds it from the arrays [width, height] and [x, y, width, height].
 */
package model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A photo frame: the output [size], where the photo goes ([photo]) and where the frame image is
 * drawn ([frame]), all in pixels of the output.
 */
@Parcelize
data class PhotoFrame(val name: String, val size: Size, val photo: Rect, val frame: Rect) : Parcelable {
    @Parcelize
    data class Size(val width: Int, val height: Int) : Parcelable

    @Parcelize
    data class Rect(val x: Int, val y: Int, val width: Int, val height: Int) : Parcelable
}
