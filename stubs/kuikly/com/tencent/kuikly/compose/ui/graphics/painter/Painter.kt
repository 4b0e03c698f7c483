// Stands in for the Kuikly framework: what Image shows.
package com.tencent.kuikly.compose.ui.graphics.painter

abstract class Painter {
    /** The image source handed to the host's image adapter. */
    internal abstract val source: String?
}
