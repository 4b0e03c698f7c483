/*
 * Auth HTTP request with URL, body and an optional authorization value.
 */
package com.beldevia.kidclass.production

data class AuthHttpRequest(
    val url: String,
    val body: String,
    val authorization: String? = null,
)
