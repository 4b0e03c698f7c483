/*
 * Holds three Int values, base, deep and light, with data-class value equality.
 */
package com.beldevia.kidclass.media

internal data class PlayerPalette(val base: Int, val deep: Int, val light: Int)
