/*
 * Display row for one conversation: its creation time text and whether its body is available.
 */
package com.beldevia.kidclass.app

data class AiConversationPresentation(
    val createdAt: String,
    val bodyAvailable: Boolean,
)
