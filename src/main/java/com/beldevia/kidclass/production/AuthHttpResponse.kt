/*
 * Auth HTTP reply: status, content type, body and final URL.
 */
package com.beldevia.kidclass.production

data class AuthHttpResponse(
    val status: Int,
    val contentType: String,
    val body: String,
    val finalUrl: String,
)
