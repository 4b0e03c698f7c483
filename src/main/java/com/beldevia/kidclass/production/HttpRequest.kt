/*
 * Carries one outgoing HTTP call's method, URL, access token, headers and optional body.
 */
package com.beldevia.kidclass.production

internal data class HttpRequest(
    val method: String,
    val url: String,
    val accessToken: String,
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray? = null
) {
    /**
     * Lists only header names and the body size (0 when null), leaving out the token and header
     * values.
     */
    override fun toString(): String =
        "HttpRequest(method=$method, url=$url, authenticated=true, " +
            "headerNames=${headers.keys}, bodyBytes=${body?.size ?: 0})"
}
