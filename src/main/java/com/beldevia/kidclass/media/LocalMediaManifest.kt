/*
 * Verifies a bundled media asset before playback. requireVerifiedAsset reads the packaged manifest
 * under a size cap and checks its exact length and SHA-256 against constants. It then finds the
 * episode by slug in ExperienceManifestContract's catalog and checks the asset path binding. Next
 * it streams the asset to confirm its byte count and digest, and finally compares the asset
 * descriptor length. Every failed check throws IllegalArgumentException through require, so a
 * VerifiedAsset is returned only after all of them pass.
 */
package com.beldevia.kidclass.media

import android.content.Context
import com.beldevia.kidclass.production.ExperienceEpisode
import com.beldevia.kidclass.production.ExperienceManifestContract
import com.beldevia.kidclass.production.ExperienceMediaType
import java.io.InputStream
import java.security.MessageDigest

object LocalMediaManifest {
    private const val MANIFEST_PATH = "production/courses/manifest.v1.json"
    private const val MANIFEST_SHA256 =
        "10d3eb1b013838cd9bc1b97625f6e20619fc09b6d9d0a1d2116dc3b8e1dac725"
    /**
     * Exact expected manifest length; requireManifestBytes rejects any other size before hashing.
     */
    private const val MANIFEST_BYTES = 5621
    /**
     * Cap used by readBounded, so an oversized manifest fails while being read instead of being
     * buffered whole.
     */
    private const val MAX_MANIFEST_BYTES = 64 * 1024
    /**
     * 16 MiB, i.e. 16,777,216 bytes: the upper bound for both the declared episode size and the
     * streamed total.
     */
    private const val MAX_MEDIA_BYTES = 16 * 1024 * 1024
    /**
     * Accepts paths such as production/courses/audio/03-rain-song.wav: two digits, a hyphen, then
     * lowercase letters and hyphens, with .wav under audio or .mp4 under video.
     */
    private val assetPath = Regex(
        "^production/courses/(?:audio/[0-9]{2}-[a-z-]+\\.wav|video/[0-9]{2}-[a-z-]+\\.mp4)$"
    )

    fun requireVerifiedAsset(
        context: Context,
        episodeSlug: String,
        contentVersion: String
    ): VerifiedAsset {
        val manifest = context.assets.open(MANIFEST_PATH).use { input ->
            readBounded(input, MAX_MANIFEST_BYTES)
        }
        requireManifestBytes(manifest, contentVersion)
        val episode = requireEpisode(episodeSlug, contentVersion)
        // The binding is checked before the asset path is opened, so an unmatched path is never
        // opened.
        requireAssetBinding(episode)
        context.assets.open(episode.assetPath).use { input ->
            verifyAssetStream(input, episode)
        }
        // Cross-checks the descriptor length against the declared size that the stream check has
        // already confirmed.
        context.assets.openFd(episode.assetPath).use { descriptor ->
            require(descriptor.length == episode.bytes.toLong()) {
                "asset descriptor length differs"
            }
        }
        return VerifiedAsset(episode, contentVersion)
    }

    internal fun requireManifestBytes(document: ByteArray, contentVersion: String) {
        require(contentVersion == "2026.08.12.1") {
            "content version differs"
        }
        require(document.size == MANIFEST_BYTES) { "manifest size differs" }
        require(sha256(document) == MANIFEST_SHA256) { "manifest digest differs" }
    }

    internal fun requireEpisode(slug: String, contentVersion: String): ExperienceEpisode {
        require(contentVersion == "2026.08.12.1") {
            "content version differs"
        }
        // singleOrNull yields null when the slug is missing or appears more than once, and both
        // cases become "episode slug differs".
        return ExperienceManifestContract.catalog.series
            .flatMap { series -> series.episodes }
            .singleOrNull { episode -> episode.slug == slug }
            ?: throw IllegalArgumentException("episode slug differs")
    }

    internal fun requireAssetBinding(episode: ExperienceEpisode) {
        require(assetPath.matches(episode.assetPath)) { "asset path differs" }
        require(
            ".." !in episode.assetPath && "://" !in episode.assetPath
        ) { "asset path is unsafe" }
        // The media type must agree with both the folder and the extension, so a Video entry
        // pointing at an audio .wav path fails.
        when (episode.mediaType) {
            ExperienceMediaType.Audio -> require(
                episode.assetPath.startsWith("production/courses/audio/") &&
                    episode.assetPath.endsWith(".wav")
            ) { "audio asset binding differs" }
            ExperienceMediaType.Video -> require(
                episode.assetPath.startsWith("production/courses/video/") &&
                    episode.assetPath.endsWith(".mp4")
            ) { "video asset binding differs" }
        }
        // The catalog entry must be exactly this episode, marked as manifest-verified.
        val manifestEpisode = ExperienceManifestContract.catalog.series
            .flatMap { series -> series.episodes }
            .singleOrNull { candidate -> candidate.slug == episode.slug }
        // Every field except assetAvailable must equal the catalog entry.
        require(
            manifestEpisode == episode.copy(assetAvailable = true)
        ) { "asset manifest binding differs" }
    }

    internal fun verifyAssetStream(input: InputStream, expected: ExperienceEpisode) {
        requireAssetBinding(expected)
        // Zero-byte assets are rejected, and so are declared sizes above 16 MiB.
        require(expected.bytes in 1..MAX_MEDIA_BYTES) { "asset size is outside the limit" }
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(16 * 1024)
        var total = 0
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            total += count
            // Checked on every read, so an overlong stream fails early. With expected bytes of
            // 1000, a first read of 16384 fails at once, and total can never overflow Int.
            require(total <= MAX_MEDIA_BYTES && total <= expected.bytes) {
                "asset size differs"
            }
            digest.update(buffer, 0, count)
        }
        // A stream shorter than declared passes the loop and is caught here.
        require(total == expected.bytes) { "asset size differs" }
        require(digest.digest().toHex() == expected.sha256) { "asset digest differs" }
    }

    // Reads the whole stream, failing once it would grow past maxBytes.
    private fun readBounded(input: InputStream, maxBytes: Int): ByteArray {
        // Capacity starts at the smaller of maxBytes and 8192, and each byte is stored boxed.
        val output = ArrayList<Byte>(minOf(maxBytes, 8192))
        val buffer = ByteArray(4096)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            // Checked before the bytes are appended, so with the 64 KiB cap exactly 65536 bytes
            // pass and one more byte fails.
            require(output.size + count <= maxBytes) { "manifest exceeds limit" }
            for (index in 0 until count) output.add(buffer[index])
        }
        return output.toByteArray()
    }

    private fun sha256(value: ByteArray): String {
        return MessageDigest.getInstance("SHA-256").digest(value).toHex()
    }

    /**
     * Produces two lowercase hex digits per byte, treating bytes as unsigned (for example -1
     * becomes "ff"), to match the lowercase digest constants.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
        "%02x".format(byte)
    }
}
