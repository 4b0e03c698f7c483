package com.beldevia.kidclass.production

data class AiConversation(
    val id: String,
    val createdAt: String,
    val bodyAvailable: Boolean,
)
