// Stands in for the Kuikly framework: points and sizes in pixels.
package com.tencent.kuikly.compose.ui.geometry

data class Offset(val x: Float, val y: Float)

data class Size(val width: Float, val height: Float)
