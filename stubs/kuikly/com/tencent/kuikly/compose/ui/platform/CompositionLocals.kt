// Stands in for the Kuikly framework: page-wide values provided to composables.
package com.tencent.kuikly.compose.ui.platform

import androidx.compose.runtime.staticCompositionLocalOf
import com.tencent.kuikly.compose.ui.unit.Density

/** The page view's size in dp. */
class PageConfiguration(val pageViewWidth: Float, val pageViewHeight: Float)

val LocalDensity = staticCompositionLocalOf<Density> { error("no Density") }

val LocalConfiguration = staticCompositionLocalOf<PageConfiguration> { error("no page configuration") }
