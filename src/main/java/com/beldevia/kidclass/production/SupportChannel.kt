/*
 * Holds three strings for one support channel, compared by value as a data class.
 */
package com.beldevia.kidclass.production

data class SupportChannel(
    val kind: String,
    val label: String,
    val value: String,
)
