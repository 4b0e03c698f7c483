/*
 * Groups one subject's colours under a slug and label: three audio shades, four video shades and
 * two home colours.
 */
package com.beldevia.kidclass.app

import com.tencent.kuikly.compose.ui.graphics.Color

data class SubjectPalette(
    val slug: String,
    val label: String,
    val audioDeep: Color,
    val audioBase: Color,
    val audioLight: Color,
    val videoDeep: Color,
    val videoBase: Color,
    val videoLight: Color,
    val videoPale: Color,
    val homeAudio: Color,
    val homeVideo: Color,
)
