package com.beldevia.kidclass.production

/**
 * Represents a province by its code and name, with its nested cities.
 */
data class RegionProvince(
    val code: String,
    val name: String,
    val cities: List<RegionCity>,
)
