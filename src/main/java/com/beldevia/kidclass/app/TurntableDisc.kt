package com.beldevia.kidclass.app

/**
 * Visible only in this file; labelFillDiameter is zero unless passed.
 */
private data class TurntableDisc(
    val centerX: Float,
    val centerY: Float,
    val coverDiameter: Float,
    val labelFillDiameter: Float = 0f,
)
