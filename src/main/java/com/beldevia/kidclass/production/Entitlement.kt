/*
 * Immutable record linking an entitlement id to a series id and a free-form state string.
 */
package com.beldevia.kidclass.production

data class Entitlement(
    val id: String,
    val seriesId: String,
    val state: String,
)
