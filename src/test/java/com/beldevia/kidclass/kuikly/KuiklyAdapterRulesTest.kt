/*
 * Checks three Kuikly adapter rules as plain function calls. routeDecision gates the player route
 * on the route name, the sign-in state and the exact page data. parseEpisodeIds builds a strict
 * slug-to-id map and answers null instead of throwing. sanitizeLogMessage redacts secret values.
 * The route cases start from one accepted page-data map and change a single key each.
 */
package com.beldevia.kidclass.kuikly

import com.beldevia.kidclass.kuikly.adapter.parseEpisodeIds
import com.beldevia.kidclass.kuikly.adapter.routeDecision
import com.beldevia.kidclass.kuikly.adapter.sanitizeLogMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KuiklyAdapterRulesTest {
    private val id = "0b6e4b59-9a27-4f51-8d8e-2f4f3c7a1d11"
    private val ids = """{"math-audio-01-1":"$id"}"""
    /**
     * Overrides are merged over the four baseline keys. An override of Unit drops its key through
     * filterValues, whereas null would stay as a present key. For example, data("episode_ids" to
     * Unit) leaves three keys, and the route refuses that.
     */
    private fun data(vararg changes: Pair<String, Any?>): Map<String, Any?> =
        (mapOf(
            "episode_slug" to "math-video-01-2",
            "content_version" to "2026.08.12.1",
            "initial_position_millis" to 1_000,
            "episode_ids" to ids,
        ) + changes).filterValues { it != Unit }

    @Test
    fun `the player route opens only signed in with the exact page data of a known episode`() {
        val allowed = routeDecision("beldevia-local-media-player", data(), authenticated = true)
        assertTrue(allowed.allowed)
        assertEquals("math-video-01-2", allowed.episodeSlug)
        assertEquals(mapOf("math-audio-01-1" to id), allowed.episodeIds)
        // math-video-01-2 lasts 430 s, so its end is the last position accepted.
        assertTrue(routeDecision("beldevia-local-media-player", data("initial_position_millis" to 430_000), true).allowed)

        // Each case changes one thing from the accepted call, and the index in the message names
        // any case that wrongly passes. Case 6 keeps the value 1000 but passes it as a Long, so
        // the position must arrive as an Int. Case 7 is one millisecond past the end, and case 9
        // gives a JSON array where an object is needed.
        listOf(
            routeDecision("beldevia-local-media-player", data(), authenticated = false),
            routeDecision("other-page", data(), authenticated = true),
            routeDecision("beldevia-local-media-player", data("extra" to 1), true),
            routeDecision("beldevia-local-media-player", data("episode_ids" to Unit), true),
            routeDecision("beldevia-local-media-player", data("episode_slug" to "unknown-1"), true),
            routeDecision("beldevia-local-media-player", data("content_version" to "2026.08.12.2"), true),
            routeDecision("beldevia-local-media-player", data("initial_position_millis" to 1_000L), true),
            routeDecision("beldevia-local-media-player", data("initial_position_millis" to 430_001), true),
            routeDecision("beldevia-local-media-player", data("initial_position_millis" to -1), true),
            routeDecision("beldevia-local-media-player", data("episode_ids" to "[]"), true),
        ).forEachIndexed { index, decision -> assertFalse("case $index", decision.allowed) }
    }

    @Test
    fun `episode ids need lesson slugs and canonical ids`() {
        // Keys must be lowercase slugs with single hyphens, and values must be lowercase ids. An
        // underscore or capital, a doubled hyphen, an uppercase id, a number value or text that is
        // not JSON each give null.
        assertEquals(mapOf("lesson-01" to id), parseEpisodeIds("""{"lesson-01":"$id"}"""))
        assertNull(parseEpisodeIds("""{"Lesson_1":"$id"}"""))
        assertNull(parseEpisodeIds("""{"a--b":"$id"}"""))
        assertNull(parseEpisodeIds("""{"lesson-01":"${id.uppercase()}"}"""))
        assertNull(parseEpisodeIds("""{"lesson-01":1}"""))
        assertNull(parseEpisodeIds("not json"))
    }

    @Test
    fun `log lines lose secret values but keep the rest`() {
        // A key is matched only when it stands alone as a whole word, as the mytoken and tokenize
        // case shows. A quoted value is replaced whole even with a comma inside, an Authorization
        // value loses its scheme as well, and an empty value still gets the marker.
        assertEquals("token=<redacted>&x=1", sanitizeLogMessage("token=abc&x=1"))
        assertEquals("\"password\": \"<redacted>\"", sanitizeLogMessage("\"password\": \"a,b\""))
        assertEquals("Authorization: <redacted>", sanitizeLogMessage("Authorization: Bearer abc.def"))
        assertEquals("mytoken=x tokenize=y", sanitizeLogMessage("mytoken=x tokenize=y"))
        assertEquals("refresh_token=<redacted>", sanitizeLogMessage("refresh_token="))
    }
}
