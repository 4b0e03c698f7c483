package com.beldevia.kidclass.media

/**
 * The parts of an HTTPS connection the preflight check drives.
 */
interface RemotePreflightConnection {
    var followRedirects: Boolean
    var connectTimeoutMillis: Int
    var readTimeoutMillis: Int

    fun setRequestHeader(name: String, value: String)

    fun connect()

    fun responseCode(): Int

    fun finalUrl(): String

    fun closeResponse(statusCode: Int)

    fun disconnect()
}
