/*
 * Holds an HTTP status code and the raw response bytes; toString prints every byte.
 */
package com.beldevia.kidclass.production

internal data class HttpResponse(
    val status: Int,
    val body: ByteArray
) {
    override fun toString(): String =
        "HttpResponse(status=$status, body=${body.contentToString()})"
}
