/*
 * Holds an immutable text label paired with an on/off enabled flag; as a data class, two instances
 * are equal when both fields match.
 */
package com.beldevia.kidclass.app

data class HomeMediaStatus(val label: String, val enabled: Boolean)
