/*
 * Checks, within one five-second budget, that a signed HTTPS media URL answers a one-byte range
 * request directly. check opens a connection through the injected factory without a proxy, turns
 * off redirects and takes each connect and read timeout from the time still left. It accepts only
 * a 200 or 206 status from the same URL. Closing the response and disconnecting run afterwards in
 * every case, and the result becomes false if either fails or if everything finishes past the
 * deadline.
 */
package com.beldevia.kidclass.media

import java.net.Proxy

class RemoteMediaPreflight @JvmOverloads constructor(
    private val connections: RemotePreflightConnectionFactory,
    private val nanoTime: () -> Long = System::nanoTime,
) {
    fun check(signedUrl: String): Boolean {
        if (!signedUrl.startsWith("https://")) return false
        // The deadline is fixed once here; every later timeout is cut from what remains of it.
        val deadline = nanoTime() + TOTAL_DEADLINE_NANOS
        val connection = try {
            connections.open(signedUrl, Proxy.NO_PROXY)
        } catch (_: Exception) {
            return false
        }
        var responseCode: Int? = null
        var cleanedUp = true
        var finishedAt = 0L
        val accepted = try {
            requireRemainingMillis(deadline)
            connection.followRedirects = false
            connection.connectTimeoutMillis = requireRemainingMillis(deadline)
            connection.readTimeoutMillis = requireRemainingMillis(deadline)
            connection.setRequestHeader("Range", "bytes=0-0")
            connection.connect()
            connection.readTimeoutMillis = requireRemainingMillis(deadline)
            responseCode = connection.responseCode()
            requireRemainingMillis(deadline)
            // A 200 is allowed beside 206 because a server may ignore the Range header and send
            // the full body; comparing the final URL rejects a response that came from anywhere
            // else.
            responseCode in setOf(200, 206) && connection.finalUrl() == signedUrl
        } catch (_: Exception) {
            false
        } finally {
            try {
                val code = responseCode
                if (code != null) {
                    try {
                        // remainingMillisOrOne cannot throw when the budget is spent, so a late
                        // close still runs with a 1 ms timeout.
                        connection.readTimeoutMillis = remainingMillisOrOne(deadline)
                        connection.closeResponse(code)
                    } catch (_: Exception) {
                        // A failed close rejects an otherwise accepted response.
                        cleanedUp = false
                    }
                }
            } finally {
                try {
                    connection.disconnect()
                } catch (_: Exception) {
                    cleanedUp = false
                }
            }
            finishedAt = nanoTime()
        }
        return accepted && cleanedUp && finishedAt < deadline
    }

    private fun requireRemainingMillis(deadline: Long): Int {
        val remaining = deadline - nanoTime()
        check(remaining > 0) { "remote preflight deadline exhausted" }
        // Rounds up to whole milliseconds and holds the result between 1 and 5000: 1,500,001 ns
        // left gives (1,500,001 + 999,999) / 1,000,000 = 2 ms.
        return ((remaining + NANOS_PER_MILLISECOND - 1L) / NANOS_PER_MILLISECOND).coerceIn(1L, MAX_STAGE_TIMEOUT_MILLIS.toLong()).toInt()
    }

    private fun remainingMillisOrOne(deadline: Long): Int = try { requireRemainingMillis(deadline) } catch (_: Throwable) { 1 }

    private companion object {
        const val MAX_STAGE_TIMEOUT_MILLIS = 5000
        const val NANOS_PER_MILLISECOND = 1_000_000L
        const val TOTAL_DEADLINE_NANOS = MAX_STAGE_TIMEOUT_MILLIS * NANOS_PER_MILLISECOND
    }
}
