/*
 * Holds the id, status and creation time for one feedback entry.
 */
package com.beldevia.kidclass.production

data class FeedbackReceipt(
    val id: String,
    val status: String,
    val createdAt: String,
)
