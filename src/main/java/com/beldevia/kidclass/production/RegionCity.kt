/*
 * Pairs a region city's code with the name shown for it.
 */
package com.beldevia.kidclass.production

data class RegionCity(
    val code: String,
    val name: String,
)
