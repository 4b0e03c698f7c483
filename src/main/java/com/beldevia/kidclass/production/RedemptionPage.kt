/*
 * Holds one page of redemption items, with a hasMore flag and a nullable next cursor.
 */
package com.beldevia.kidclass.production

data class RedemptionPage(
    val items: List<RedemptionItem>,
    val hasMore: Boolean,
    val nextCursor: String?,
)
