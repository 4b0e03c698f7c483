package com.beldevia.kidclass.app

import com.tencent.kuikly.compose.ui.unit.dp

/**
 * Floors the touch target at 44dp, so a 36dp field reports 44.
 */
private fun profileFieldTouchHeight(scale: ProtoScale): Float = profileFieldVisualHeight(scale).coerceAtLeast(44.dp).value
