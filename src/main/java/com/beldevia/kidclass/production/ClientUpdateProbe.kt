/*
 * Checks in the background whether the server offers a different, newer app package than the one
 * installed. install must run first to keep the application context. check then runs probe on one
 * worker thread, and probe compares the installed APK's size and update time with the length and
 * Last-Modified from a HEAD request through decideClientUpdate. Worker results, including
 * Unavailable for any exception, are posted to the main looper.
 */
package com.beldevia.kidclass.production

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.URL
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection

object ClientUpdateProbe {
    /**
     * The single daemon thread runs checks one after another in submission order and does not keep
     * the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "app-client-update").apply { isDaemon = true }
    }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private var appContext: Context? = null

    fun install(context: Context) {
        appContext = context.applicationContext
    }

    fun check(callback: (ClientUpdateCheck) -> Unit) {
        val context = appContext
        // Before install, the callback runs at once on the calling thread rather than through the
        // main handler.
        if (context == null) {
            callback(ClientUpdateCheck.Unavailable)
            return
        }

        executor.execute {
            val result = try {
                probe(context)
            } catch (_: Exception) {
                ClientUpdateCheck.Unavailable
            }
            mainHandler.post { callback(result) }
        }
    }

    private fun probe(context: Context): ClientUpdateCheck {
        val installed = context.packageManager.getPackageInfo(context.packageName, 0)
        val apkBytes = File(context.applicationInfo.sourceDir).length()
        val served = servedBuild() ?: return ClientUpdateCheck.Unavailable
        return decideClientUpdate(
            installedBytes = apkBytes,
            installedAtEpochMillis = installed.lastUpdateTime,
            servedBytes = served.first,
            servedLastModifiedEpochMillis = served.second,
            publishedLabel = publishedLabel(served.second),
        )
    }

    private fun servedBuild(): Pair<Long, Long>? {
        val connection = URL(ProductionContract.CLIENT_UPDATE_URL)
            .openConnection(productionNetworkProxy()) as? HttpsURLConnection
            ?: return null
        return try {
            connection.requestMethod = "HEAD"
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = ProductionContract.CONNECT_TIMEOUT_MILLIS
            connection.readTimeout = ProductionContract.READ_TIMEOUT_MILLIS
            connection.connect()
            // Redirects are disabled and the final URL must equal the configured one, so only a
            // direct 200 response is used.
            if (
                connection.url.toString() != ProductionContract.CLIENT_UPDATE_URL ||
                connection.responseCode != 200
            ) {
                return null
            }
            val size = connection.getHeaderField("Content-Length")
                ?.trim()
                ?.toLongOrNull()
                ?: return null
            // A missing or unparsable Last-Modified header yields 0, which rejects the response on
            // the next line.
            val modifiedAt = connection.getHeaderFieldDate("Last-Modified", 0L)
            if (size <= 0L || modifiedAt <= 0L) return null
            size to modifiedAt
        } finally {
            connection.disconnect()
        }
    }

    private fun publishedLabel(epochMillis: Long): String {
        val published = Instant.ofEpochMilli(epochMillis)
            .atZone(ZoneId.systemDefault())
        // Gives the month and day in the device's time zone, for example 3月1日 for a time that
        // falls on 1 March locally.
        return "${published.monthValue}月${published.dayOfMonth}日"
    }
}
