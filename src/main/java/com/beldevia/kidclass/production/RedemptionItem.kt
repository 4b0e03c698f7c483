/*
 * Describes one past redemption; packageLabel is nullable, while targetTitles is always a list.
 */
package com.beldevia.kidclass.production

data class RedemptionItem(
    val id: String,
    val maskedHint: String,
    val packageLabel: String?,
    val targetTitles: List<String>,
    val redeemedAt: String,
)
