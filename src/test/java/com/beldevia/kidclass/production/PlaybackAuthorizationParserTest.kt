/*
 * Tests parsePlaybackAuthorizationDocument, which accepts a server-issued signed media URL only
 * when it matches the expected slug, the manifest's object key, duration and media type, and an
 * expiry within the TTL from now. A valid document is built once and each case changes one field
 * through with, so the single altered value is what causes a refusal. Cases cover the response
 * identity, the URL's origin and path, canonical query encoding and the expiry format.
 * assertRefused runs the given parser over labelled documents.
 */
package com.beldevia.kidclass.production

import org.junit.Assert.assertEquals
import org.junit.Test

class PlaybackAuthorizationParserTest {
    private val slug = "chinese-audio-01-1" // 300 s in the manifest, so the signature may live 900 s
    /**
     * The URL path must be exactly this manifest object key, so every test URL is built from it.
     */
    private val key = RemoteMediaManifest.bySlug.getValue(slug).objectKey
    private val now = 1_786_528_800L // 2026-08-12T10:00:00Z
    /**
     * Expires is now + 900; escapes use uppercase hex, and unreserved characters such as ~ _ . -
     * stay literal, which is the accepted canonical form.
     */
    private val query = "Expires=1786529700&OSSAccessKeyId=k1&Signature=ab%2Bc%2F~_.-&x-oss-credential=%E4%B8%AD"
    private val document = obj(
        "episode_slug" to slug, "media_type" to "audio_only", "duration_seconds" to 300,
        "url" to "https://media.playback-cdn.example/$key?$query", "expires_at" to "2026-08-12T10:15:00Z",
    )

    /**
     * Binds the expected slug and the fixed clock so each case varies only the document.
     */
    private fun parse(document: String) = parsePlaybackAuthorizationDocument(document, slug, now)
    private fun url(text: String) = document.with("url" to text)

    @Test
    fun signedUrlForTheManifestObjectIsAccepted() {
        val authorization = parse(document.toString())
        assertEquals("https://media.playback-cdn.example/$key?$query", authorization.url)
        // The returned expiry is the parsed expires_at, 900 s after now, matching the 300 s
        // lesson's TTL.
        assertEquals(now + 900, authorization.expiresAtEpochSeconds)
        // The object-storage host is the other allowed origin; the expiry may run 5 s past the TTL.
        parse(document.with("url" to "https://media-bucket.object-storage.example/$key?a=b", "expires_at" to "2026-08-12T10:15:05Z"))
        // Worked TTLs: a 120 s lesson still gets 900 s, 1 800 s gets 2 400 s, and 9 000 s is held
        // at 7 200 s.
        assertEquals(listOf(900L, 2_400L, 7_200L), listOf(120, 1_800, 9_000).map(::playbackTtlSeconds))
    }

    @Test
    fun authorizationForAnotherEpisodeOrIdentityIsRefused() {
        // The document is unchanged; only the expected slug differs, and a slug absent from the
        // manifest is refused before any field matters.
        assertRefused({ parsePlaybackAuthorizationDocument(it, "chinese-audio-01-9", now) }, "slug not in manifest" to document.toString())
        // Each case alters one field; the duration must equal the manifest's and be a JSON number,
        // and unknown keys are refused.
        assertRefused(
            ::parse,
            "other episode" to document.with("episode_slug" to "chinese-audio-01-2"),
            "duration differs" to document.with("duration_seconds" to 301),
            "duration as text" to document.with("duration_seconds" to "300"),
            "media type differs" to document.with("media_type" to "video_only"),
            "extra key" to document.with("cdn" to "x"),
        )
    }

    @Test
    fun urlOutsideTheMediaOriginsOrObjectIsRefused() {
        // Only the listed https origins without port or user info are accepted, the path must be
        // the manifest key, a query is required, a fragment is not, and any non-ASCII character is
        // refused.
        assertRefused(
            ::parse,
            "other host" to url("https://media.other.example/$key?$query"),
            "plain http" to url("http://media.playback-cdn.example/$key?$query"),
            "explicit port" to url("https://media.playback-cdn.example:443/$key?$query"),
            "user info" to url("https://u@media.playback-cdn.example/$key?$query"),
            "other object" to url("https://media.playback-cdn.example/courses/other.wav?$query"),
            "fragment" to url("https://media.playback-cdn.example/$key?$query#t=1"),
            "no query" to url("https://media.playback-cdn.example/$key"),
            "non-ASCII" to url("https://media.playback-cdn.example/$key?a=中"),
        )
    }

    @Test
    fun queryMustBeCanonicallyEncodedAndUnboundToHeaders() {
        // Hex escapes must be uppercase, unreserved characters unescaped and reserved ones
        // escaped; each name appears once with one non-empty value; decoded bytes must be valid
        // UTF-8 without controls; a signed-headers parameter is refused.
        assertRefused(
            ::parse,
            "lowercase escape" to url("https://media.playback-cdn.example/$key?a=b%2fc"),
            "escaped unreserved" to url("https://media.playback-cdn.example/$key?a=%41"),
            "reserved literal" to url("https://media.playback-cdn.example/$key?a=b:c"),
            "empty value" to url("https://media.playback-cdn.example/$key?a=&b=c"),
            "two equals" to url("https://media.playback-cdn.example/$key?a=b=c"),
            "repeated name" to url("https://media.playback-cdn.example/$key?a=1&a=2"),
            "escaped control" to url("https://media.playback-cdn.example/$key?a=%0A"),
            "broken UTF-8" to url("https://media.playback-cdn.example/$key?a=%FF"),
            "signed headers" to url("https://media.playback-cdn.example/$key?a=b&X-Amz-SignedHeaders=host"),
        )
    }

    @Test
    fun expiryMustBeCanonicalAndWithinTheTtl() {
        // The expiry must lie after now and at most 5 s past the TTL, in whole seconds with a Z
        // suffix; the same instant written with an offset is still refused.
        assertRefused(
            ::parse,
            "already expired" to document.with("expires_at" to "2026-08-12T10:00:00Z"),
            "past the TTL" to document.with("expires_at" to "2026-08-12T10:15:06Z"),
            "fraction" to document.with("expires_at" to "2026-08-12T10:15:00.500Z"),
            "offset spelling" to document.with("expires_at" to "2026-08-12T18:15:00+08:00"),
        )
    }
}
