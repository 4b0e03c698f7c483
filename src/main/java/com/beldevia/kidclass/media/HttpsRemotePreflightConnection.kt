/*
 * Adapts an HttpsURLConnection to RemotePreflightConnection, forwarding each property and call
 * straight to the wrapped connection without adding state of its own.
 */
package com.beldevia.kidclass.media

import javax.net.ssl.HttpsURLConnection

internal class HttpsRemotePreflightConnection(
    private val connection: HttpsURLConnection,
) : RemotePreflightConnection {
    override var followRedirects: Boolean
        get() = connection.instanceFollowRedirects
        set(value) {
            connection.instanceFollowRedirects = value
        }

    override var connectTimeoutMillis: Int
        get() = connection.connectTimeout
        set(value) {
            connection.connectTimeout = value
        }

    override var readTimeoutMillis: Int
        get() = connection.readTimeout
        set(value) {
            connection.readTimeout = value
        }

    override fun setRequestHeader(name: String, value: String) {
        connection.setRequestProperty(name, value)
    }

    override fun connect() = connection.connect()

    override fun responseCode(): Int = connection.responseCode

    /**
     * After a followed redirect, the connection's URL is the redirect target, not the requested
     * one.
     */
    override fun finalUrl(): String = connection.url.toString()

    /**
     * A 2xx status closes the input stream, and any other status closes the error stream; the safe
     * call skips a null error stream.
     */
    override fun closeResponse(statusCode: Int) {
        (if (statusCode in 200..299) connection.inputStream else connection.errorStream)?.close()
    }

    override fun disconnect() = connection.disconnect()
}
