// Stands in for the Kuikly framework: density-independent lengths.
package com.tencent.kuikly.compose.ui.unit

@JvmInline
value class Dp(val value: Float) : Comparable<Dp> {
    operator fun plus(other: Dp): Dp = Dp(value + other.value)
    operator fun minus(other: Dp): Dp = Dp(value - other.value)
    operator fun unaryMinus(): Dp = Dp(-value)
    operator fun div(other: Int): Dp = Dp(value / other)
    operator fun div(other: Float): Dp = Dp(value / other)
    operator fun times(other: Float): Dp = Dp(value * other)
    override fun compareTo(other: Dp): Int = value.compareTo(other.value)
    override fun toString(): String = "$value.dp"
}

val Int.dp: Dp get() = Dp(toFloat())
val Float.dp: Dp get() = Dp(this)

/** Font sizes and line heights in sp; [Unspecified] means "inherit". */
@JvmInline
value class TextUnit(val value: Float) {
    internal val isSpecified: Boolean get() = !value.isNaN()

    companion object {
        val Unspecified = TextUnit(Float.NaN)
    }
}

/**
 * Gives a bare float with no unit kind. Compose's TextUnit also records whether a size is sp or
 * em, so this stub cannot express em sizes.
 */
val Int.sp: TextUnit get() = TextUnit(toFloat())
val Float.sp: TextUnit get() = TextUnit(this)

data class IntOffset(val x: Int, val y: Int)

interface Density {
    val density: Float
    val fontScale: Float
    fun Dp.toPx(): Float = value * density
}

fun Density(density: Float, fontScale: Float = 1f): Density = object : Density {
    override val density = density
    override val fontScale = fontScale
}
