// Stands in for the Kuikly framework: how an image fills its bounds.
package com.tencent.kuikly.compose.ui.layout

import android.widget.ImageView

class ContentScale private constructor(internal val scaleType: ImageView.ScaleType) {
    companion object {
        val Fit = ContentScale(ImageView.ScaleType.FIT_CENTER)
        val Crop = ContentScale(ImageView.ScaleType.CENTER_CROP)
        val FillBounds = ContentScale(ImageView.ScaleType.FIT_XY)
    }
}
