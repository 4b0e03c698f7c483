/*
 * Status code, optional content type and raw body bytes of one response.
 */
package com.beldevia.kidclass.production

@Suppress("ArrayInDataClass")
internal data class RawProductionResponse(
    val status: Int,
    val contentType: String?,
    val body: ByteArray,
)
