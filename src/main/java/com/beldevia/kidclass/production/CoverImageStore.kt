/*
 * Caches cover images by slug in a covers folder under the app cache directory. prefetch returns
 * early for a bad slug or a cache hit. Otherwise, under the lock, it either fails a known-missing
 * slug, joins the waiter list of a running download, or starts one download through
 * executeProductionWork; every waiter then receives the same result through postToProductionMain.
 * fetchCoverBytes keeps only a direct 200 PNG or JPEG body of at most 512 KiB whose first bytes
 * match the declared type. Lookups and downloads return nothing until install has run.
 */
package com.beldevia.kidclass.production

import android.content.Context
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection

// 真实封面字节的安全传输缓存：只接受目录绑定、白名单目录内的真实图片。
object CoverImageStore {
    /**
     * A slug is c- followed by exactly 32 lowercase hex characters. Anything else is rejected
     * before it can become a file name or URL path segment.
     */
    private val slugPattern = Regex("^c-[0-9a-f]{32}$")
    private val PNG_SIGNATURE = byteArrayOf(
        0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
        0x0D, 0x0A, 0x1A, 0x0A,
    )
    private const val MAX_COVER_BYTES = 512 * 1024

    private val lock = Any()
    private var directory: File? = null
    /**
     * Failed slugs stay here until reset, so later prefetches fail at once without retrying.
     */
    private val missing = HashSet<String>()
    /**
     * Holds the callbacks for each download in progress, and a key is present exactly while that
     * slug's download runs.
     */
    private val waiters = HashMap<String, MutableList<(Boolean) -> Unit>>()

    fun install(context: Context) {
        synchronized(lock) {
            // Only the first install sets the directory, and later calls keep it until reset
            // clears it.
            if (directory == null) {
                directory = File(context.applicationContext.cacheDir, "covers")
            }
        }
    }

    fun isCoverSlug(slug: String): Boolean = slugPattern.matches(slug)

    fun uri(slug: String): String = "cover://$slug"

    fun cachedFile(slug: String): File? {
        if (!isCoverSlug(slug)) return null
        val directory = synchronized(lock) { directory } ?: return null
        return File(directory, slug).takeIf { it.isFile && it.length() > 0L }
    }

    fun isCached(slug: String): Boolean = cachedFile(slug) != null

    fun prefetch(slug: String, onDone: (Boolean) -> Unit) {
        if (!isCoverSlug(slug)) {
            postToProductionMain { onDone(false) }
            return
        }
        if (isCached(slug)) {
            postToProductionMain { onDone(true) }
            return
        }

        // null means the slug is known missing, false means this call joined a running download,
        // and true means it starts one. Deciding all three under one lock keeps two threads from
        // downloading the same slug.
        val shouldStart: Boolean? = synchronized(lock) {
            if (slug in missing) return@synchronized null
            val pending = waiters[slug]
            if (pending != null) {
                pending.add(onDone)
                false
            } else {
                waiters[slug] = mutableListOf(onDone)
                true
            }
        }
        when (shouldStart) {
            null -> postToProductionMain { onDone(false) }
            false -> Unit
            true -> executeProductionWork {
                val ok = runCatching { download(slug) }.getOrDefault(false)
                val callbacks = synchronized(lock) {
                    if (!ok) missing.add(slug)
                    waiters.remove(slug).orEmpty()
                }
                postToProductionMain { callbacks.forEach { it(ok) } }
            }
        }
    }

    private fun download(slug: String): Boolean {
        val directory = synchronized(lock) { directory } ?: return false
        val bytes = fetchCoverBytes("${ProductionContract.API_ORIGIN}/api/v1/catalog/covers/$slug")
            ?: return false
        if (!directory.isDirectory && !directory.mkdirs()) return false
        // cachedFile only accepts the final name, so writing to a .part file and then renaming it
        // means a half-written cover is never picked up.
        val temp = File(directory, "$slug.part")
        temp.writeBytes(bytes)
        if (!temp.renameTo(File(directory, slug))) {
            temp.delete()
            return false
        }
        return true
    }

    internal fun reset() {
        synchronized(lock) {
            directory = null
            missing.clear()
            waiters.clear()
        }
    }

    internal fun fetchCoverBytes(url: String): ByteArray? {
        requireProductionUrl(url, "GET")
        val connection = (URL(url).openConnection(productionNetworkProxy()) as? HttpsURLConnection)
            ?: return null
        return try {
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.doInput = true
            connection.connectTimeout = ProductionContract.CONNECT_TIMEOUT_MILLIS
            connection.readTimeout = ProductionContract.READ_TIMEOUT_MILLIS
            connection.setRequestProperty("Accept", "image/png, image/jpeg")
            connection.connect()
            if (connection.url.toString() != url || connection.responseCode != 200) return null
            if (connection.contentLengthLong > MAX_COVER_BYTES) return null
            val contentType = connection.contentType
                ?.substringBefore(';')
                ?.trim()
                ?.lowercase()
            val bytes = connection.inputStream.use { input ->
                readBoundedResponseBytes(input, MAX_COVER_BYTES)
            }
            val pngSignature = bytes.size > PNG_SIGNATURE.size &&
                bytes.copyOfRange(0, PNG_SIGNATURE.size).contentEquals(PNG_SIGNATURE)
            val jpegSignature = bytes.size > 2 &&
                bytes[0] == 0xFF.toByte() &&
                bytes[1] == 0xD8.toByte()
            // The body must carry the signature of its declared type, so PNG bytes served as
            // image/jpeg give null.
            when (contentType) {
                "image/png" -> bytes.takeIf { pngSignature }
                "image/jpeg" -> bytes.takeIf { jpegSignature }
                else -> null
            }
        } finally {
            connection.disconnect()
        }
    }
}
