/*
 * Sends one HTTPS POST to one of four fixed auth endpoints and returns the status, bare media
 * type, size-limited body and final URL. Small checkers then validate what comes back:
 * requireExactResponseAuthority guards the URL and content type, requireJson limits the body size
 * before parsing, requireBoundedAscii accepts only printable, space-free scalars, and hasExactKeys
 * demands an exact JSON key set.
 */
package com.beldevia.kidclass.production

import java.net.URL
import java.nio.charset.StandardCharsets.UTF_8
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

private const val AUTH_RESPONSE_LIMIT = 64 * 1024

internal fun executeProductionAuthRequest(request: AuthHttpRequest): AuthHttpResponse {
    // The URL must match an allowlisted string exactly, so a changed query or an added slash is
    // rejected.
    require(
        request.url in setOf(
            ProductionContract.OTP_REQUEST_URL,
            ProductionContract.OTP_VERIFY_URL,
            ProductionContract.REFRESH_URL,
            ProductionContract.LOGOUT_URL,
        ),
    ) { "auth URL is outside the production allowlist" }
    // A non-HTTPS connection fails the cast and raises IllegalArgumentException, the same type
    // that require throws.
    val connection = URL(request.url).openConnection() as? HttpsURLConnection
        ?: throw IllegalArgumentException("auth URL is not HTTPS")
    val body = request.body.toByteArray(UTF_8)
    try {
        connection.requestMethod = "POST"
        // Redirects are not followed, and requireExactResponseAuthority later checks the reported
        // final URL against the expected one.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        // With an empty body, no output stream is opened and no Content-Type is sent.
        connection.doOutput = body.isNotEmpty()
        connection.connectTimeout = ProductionContract.CONNECT_TIMEOUT_MILLIS
        connection.readTimeout = ProductionContract.READ_TIMEOUT_MILLIS
        connection.setRequestProperty("Accept", "application/json")
        request.authorization?.let { connection.setRequestProperty("Authorization", it) }
        if (body.isEmpty()) {
            connection.connect()
        } else {
            try {
                connection.setRequestProperty("Content-Type", "application/json")
                // Fixed-length streaming sends the body without buffering, and exactly body.size
                // bytes must be written.
                connection.setFixedLengthStreamingMode(body.size)
                connection.connect()
                connection.outputStream.use { it.write(body) }
            } finally {
                // Wipe the request payload once it has been sent or has failed.
                body.fill(0)
            }
        }
        val status = connection.responseCode
        // A non-2xx status reads errorStream. That stream can be null, which leaves the body
        // empty.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        // The read is capped at AUTH_RESPONSE_LIMIT, which is 65536 characters' worth of the
        // limit.
        val responseBody = stream?.let { readBoundedUtf8(it, AUTH_RESPONSE_LIMIT) }.orEmpty()
        // For example, "application/json; charset=utf-8" becomes "application/json".
        val contentType = connection.contentType.orEmpty().substringBefore(';').trim()
        val finalUrl = connection.url.toString()
        return AuthHttpResponse(
            status,
            contentType,
            responseBody,
            finalUrl,
        )
    } finally {
        // Disconnect runs even when reading the response throws.
        connection.disconnect()
    }
}

internal fun requireExactResponseAuthority(response: AuthHttpResponse, expectedUrl: String) {
    require(response.finalUrl == expectedUrl) { "auth response URL changed" }
    // An empty body passes whatever its content type is.
    require(
        response.body.isEmpty() ||
            response.contentType.equals("application/json", ignoreCase = true),
    ) { "auth response type differs" }
}

internal fun requireJson(response: AuthHttpResponse): JSONObject {
    // The minimum of 2 is the length of "{}", the smallest JSON object.
    require(response.body.length in 2..AUTH_RESPONSE_LIMIT) { "auth JSON body differs" }
    return JSONObject(response.body)
}

internal fun requireBoundedAscii(value: String, minLength: Int, maxLength: Int): String {
    require(value.length in minLength..maxLength) { "auth scalar differs" }
    // Only codes 0x21 to 0x7e are allowed, so "ab cd" fails on its space.
    require(value.all { it.code in 0x21..0x7e }) { "auth scalar differs" }
    return value
}

/**
 * Key order does not matter, but any extra or missing key returns false.
 */
fun JSONObject.hasExactKeys(expected: Set<String>): Boolean =
    keys().asSequence().toSet() == expected
