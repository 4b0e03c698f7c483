/*
 * Scopes an AI request to a subject slug and an optional child profile id.
 */
package com.beldevia.kidclass.app

data class AiRequestContext(
    val subjectSlug: String,
    val childProfileId: String?,
)
