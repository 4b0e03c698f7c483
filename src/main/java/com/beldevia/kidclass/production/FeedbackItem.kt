/*
 * Describes one feedback entry with its category, body and status.
 */
package com.beldevia.kidclass.production

data class FeedbackItem(
    val id: String,
    val category: String,
    val body: String,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
)
