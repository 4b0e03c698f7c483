/*
 * Turns a server JSON reply into a PlaybackAuthorization only when every field matches what the
 * local media manifest expects for the requested episode; otherwise it throws
 * IllegalArgumentException. The reply must have the exact key set, and its media type and duration
 * must match the entry. The URL needs the https scheme, an allowed host, the entry's object key as
 * its path, and a query that the two canonical-query helpers hold to one strict percent-encoding.
 * The expiry must be a whole UTC second within the window from playbackTtlSeconds.
 */
package com.beldevia.kidclass.production

import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.LinkedHashSet
import java.util.Locale
import org.json.JSONObject

/**
 * Duration plus ten minutes, clamped to 900..7200 seconds. For example, 120 s gives 900, 1800 s
 * gives 2400, and 7000 s gives 7200.
 */
fun playbackTtlSeconds(durationSeconds: Int): Long =
    minOf(7_200L, maxOf(900L, durationSeconds.toLong() + 600L))

fun parsePlaybackAuthorizationDocument(
    document: String,
    requestedEpisodeSlug: String,
    nowEpochSeconds: Long = Instant.now().epochSecond,
): PlaybackAuthorization {
    val entry = RemoteMediaManifest.bySlug[requestedEpisodeSlug]
        ?: throw IllegalArgumentException("playback episode identity differs")
    require(nowEpochSeconds >= 0) { "playback clock differs" }
    // A failure in either the nesting check or the parser surfaces as the same JSON error.
    val body = try {
        requireBoundedJsonNesting(document)
        JSONObject(document)
    } catch (_: Exception) {
        throw IllegalArgumentException("playback authorization JSON differs")
    }
    body.playbackExact("episode_slug", "media_type", "duration_seconds", "url", "expires_at")
    val episodeSlug = body.playbackString("episode_slug")
    val mediaType = when (body.playbackString("media_type")) {
        ExperienceMediaType.Audio.wireValue -> ExperienceMediaType.Audio
        ExperienceMediaType.Video.wireValue -> ExperienceMediaType.Video
        else -> throw IllegalArgumentException("playback media type differs")
    }
    // A duration stored as any type other than Int is rejected, not converted.
    val durationSeconds = (body.opt("duration_seconds") as? Int)
        ?: throw IllegalArgumentException("playback duration type differs")
    require(episodeSlug == requestedEpisodeSlug && episodeSlug == entry.slug &&
        mediaType == entry.mediaType && durationSeconds == entry.durationSeconds
    ) { "playback generated identity differs" }

    val rawUrl = body.playbackString("url")
    // Only visible ASCII is allowed, so spaces, control characters and non-ASCII characters must
    // arrive percent-encoded.
    require(rawUrl.all { it.code in 0x21..0x7E }) { "playback URL characters differ" }
    val uri = runCatching { URI(rawUrl) }.getOrNull()
        ?: throw IllegalArgumentException("playback URL differs")
    require(
        uri.scheme == "https" && uri.host in PLAYBACK_HOSTS && uri.port == -1 &&
            uri.userInfo == null && uri.fragment == null && uri.rawPath == "/${entry.objectKey}",
    ) { "playback URL authority or object differs" }
    val rawQuery = uri.rawQuery ?: throw IllegalArgumentException("playback URL query differs")
    requireCanonicalPlaybackQuery(rawQuery)
    // Rebuilding the URL from its parts and requiring an exact match rejects other spellings the
    // URI parser accepts, such as an empty port in "host:/path".
    require(rawUrl == "https://${uri.host}/${entry.objectKey}?$rawQuery") {
        "playback URL encoding differs"
    }

    val expiresRaw = body.playbackString("expires_at")
    val expiresAt = runCatching { Instant.parse(expiresRaw) }.getOrNull()
        ?: throw IllegalArgumentException("playback expiry differs")
    // The round trip through toString rejects fractional seconds and any other layout that parses
    // to the same instant.
    require(expiresAt.toString() == expiresRaw && expiresAt.nano == 0) { "playback expiry encoding differs" }
    val expiresAtEpochSeconds = expiresAt.epochSecond
    // For example, with now = 1000 and a 1800-second entry, expires_at must fall within
    // 1001..3405.
    val maximumExpiresAt = nowEpochSeconds + playbackTtlSeconds(entry.durationSeconds) + 5
    require(nowEpochSeconds + 1 <= expiresAtEpochSeconds && expiresAtEpochSeconds <= maximumExpiresAt) {
        "playback expiry bounds differ"
    }

    return PlaybackAuthorization(
        episodeSlug = episodeSlug,
        mediaType = mediaType,
        durationSeconds = durationSeconds,
        url = rawUrl,
        expiresAtEpochSeconds = expiresAtEpochSeconds,
    )
}

private fun requireCanonicalPlaybackQuery(rawQuery: String) {
    // Splitting on '&' means an empty segment, such as one from a trailing '&' or from "&&", fails
    // below.
    require(rawQuery.length in 1..MAX_PLAYBACK_RAW_QUERY_CHARS) { "playback URL query size differs" }
    val names = linkedSetOf<String>()
    rawQuery.split('&').forEach { parameter ->
        require(parameter.isNotEmpty()) { "playback URL query segment differs" }
        val separator = parameter.indexOf('=')
        // Each segment needs exactly one '=' with text on both sides, so "a=b=c", "=b" and "a="
        // all fail.
        require(separator > 0 && parameter.indexOf('=', startIndex = separator + 1) < 0 &&
            separator < parameter.lastIndex,
        ) { "playback URL query assignment differs" }
        val name = parameter.substring(0, separator)
        val value = parameter.substring(separator + 1)
        requireCanonicalQueryComponent(name)
        requireCanonicalQueryComponent(value)
        // Duplicates are checked on the raw, case-sensitive name, while the header check below
        // compares the lowercased name.
        require(names.add(name)) { "playback URL query name is duplicated" }
        require(name.lowercase(Locale.ROOT) !in HEADER_BOUND_QUERY_NAMES) {
            "playback URL requires signed request headers"
        }
    }
}

private fun requireCanonicalQueryComponent(component: String) {
    require(component.isNotEmpty()) { "playback URL query component differs" }
    // Each output byte uses at least one input character, so component.length bytes are always
    // enough.
    val bytes = ByteArray(component.length)
    var input = 0
    var output = 0
    while (input < component.length) {
        val char = component[input]
        if (char == '%') {
            // Escapes must use uppercase hex, so "%2f" fails while "%2F" passes.
            require(input + 2 < component.length &&
                component[input + 1].isUpperHexDigit() && component[input + 2].isUpperHexDigit(),
            ) { "playback URL percent escape differs" }
            val decoded = ((component[input + 1].hexValue() shl 4) or component[input + 2].hexValue()).toByte()
            // An escape that spells an unreserved character, such as "%41" for 'A', fails, so
            // every value has one encoding only.
            require(!decoded.toInt().and(0xFF).toChar().isRfc3986Unreserved()) {
                "playback URL over-encodes an unreserved character"
            }
            bytes[output++] = decoded
            input += 3
        } else {
            // Reserved characters left unescaped, such as '+', '/' or ':', fail.
            require(char.code < 0x80 && char.isRfc3986Unreserved()) { "playback URL query character differs" }
            bytes[output++] = char.code.toByte()
            input += 1
        }
    }
    // The escaped bytes must form strict UTF-8. A lone "%C3" with no continuation byte is reported
    // as malformed.
    val decodedText = try {
        StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes, 0, output))
            .toString()
    } catch (_: Exception) {
        throw IllegalArgumentException("playback URL query encoding differs")
    }
    // Control characters fail even when percent-encoded, for example "%0A".
    decodedText.forEach { decoded ->
        require(Character.getType(decoded) != Character.CONTROL.toInt()) {
            "playback URL query control character differs"
        }
    }
}

private fun Char.isRfc3986Unreserved(): Boolean =
    this in 'A'..'Z' || this in 'a'..'z' || this in '0'..'9' || this == '-' ||
        this == '.' || this == '_' || this == '~'

private fun Char.hexValue(): Int = when (this) {
    in '0'..'9' -> code - '0'.code
    in 'A'..'F' -> code - 'A'.code + 10
    else -> throw IllegalArgumentException("playback URL percent escape differs")
}

private fun JSONObject.playbackExact(vararg expected: String) {
    val names = LinkedHashSet<String>()
    keys().forEach { names.add(it) }
    // Property order is ignored, but any missing or extra property fails.
    require(names == expected.toSet()) { "playback authorization properties differ" }
}

private fun JSONObject.playbackString(name: String): String {
    val value = opt(name) as? String
        ?: throw IllegalArgumentException("playback authorization scalar differs")
    // The value must be a non-empty string with no surrounding whitespace and no character below
    // U+0020. A number or null fails the cast above.
    require(value.isNotEmpty() && value == value.trim() && value.none { it < ' ' }) {
        "playback authorization scalar differs"
    }
    return value
}

private fun Char.isUpperHexDigit(): Boolean = this in '0'..'9' || this in 'A'..'F'

private const val PLAYBACK_CDN_HOST = "media.playback-cdn.example"
private const val PLAYBACK_OSS_HOST =
    "media-bucket.object-storage.example"
private const val MAX_PLAYBACK_RAW_QUERY_CHARS = 16_384
/**
 * The URI host is compared exactly against this set.
 */
private val PLAYBACK_HOSTS = setOf(PLAYBACK_OSS_HOST, PLAYBACK_CDN_HOST)
/**
 * Names are matched in lowercase, and a query that contains any of them is refused.
 */
private val HEADER_BOUND_QUERY_NAMES = setOf(
    "x-oss-additional-headers",
    "x-oss-signed-headers",
    "x-amz-signedheaders",
    "x-goog-signedheaders",
)
