// Stands in for the Kuikly framework: font families whose faces the host's font adapter loads by name.
package com.tencent.kuikly.compose.ui.text.font

data class FontWeight(val weight: Int) {
    companion object {
        val Normal = FontWeight(400)
        val SemiBold = FontWeight(600)
        val Bold = FontWeight(700)
    }
}

enum class FontStyle { Normal, Italic }

interface Font {
    val weight: FontWeight
    val style: FontStyle
}

/** A face the font adapter resolves from [name]. */
class KuiklyFont(val name: String, override val weight: FontWeight = FontWeight.Normal, override val style: FontStyle = FontStyle.Normal) : Font

class FontFamily internal constructor(internal val fonts: List<KuiklyFont>)

fun FontFamily(vararg fonts: KuiklyFont): FontFamily = FontFamily(fonts.toList())
