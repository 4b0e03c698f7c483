/*
 * Tests the catalog home and series parsers with JSON fixtures built from small helpers. A valid
 * baseline document is parsed first. Copies are then made, each with one path edited, and every
 * copy must be refused. Series episodes are also bound against RemoteMediaManifest, which decides
 * each episode's availability and playback route.
 */
package com.beldevia.kidclass.production

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CatalogParserTest {
    /**
     * A subject takes its slug from SUBJECT_SLUGS at the given position and uses uuid(index + 1)
     * as its id. Subject 0 therefore owns uuid(1), the id every series fixture names as
     * subject_id.
     */
    private fun subject(index: Int) = obj(
        "id" to uuid(index + 1), "slug" to SUBJECT_SLUGS[index], "title" to "科目$index", "short_title" to "科$index",
        "subtitle" to "副标题", "accent" to "orange", "sort_order" to index,
    )

    /**
     * Every series fixture sits under subject uuid(1) with slug chinese-<kind>-01. The cover text
     * and accent are fixed, so only the id, kind, order and count vary.
     */
    private fun series(id: Int, kind: String, sortOrder: Int, count: Int) = obj(
        "id" to uuid(id), "subject_id" to uuid(1), "subject_slug" to "chinese", "content_kind" to kind,
        "slug" to "chinese-$kind-01", "title" to "语文", "subtitle" to "一起学", "accent" to "blue",
        "cover" to "c-0123456789abcdef0123456789abcdef", "sort_order" to sortOrder, "visible_episode_count" to count,
    )

    /**
     * The ids stay distinct across the document: subjects use 1 to 5, series use 10 and 11, and
     * the placement uses 20. The placement targets series uuid(10) and carries no media asset.
     */
    private val home = obj(
        "subjects" to arr(*Array(5) { subject(it) }),
        "series" to arr(series(10, "audio", 0, 3), series(11, "video", 1, 3)),
        "placements" to arr(
            obj(
                "id" to uuid(20), "slug" to "banner", "placement" to "home_top", "target_type" to "series",
                "target_id" to uuid(10), "eyebrow" to "新课", "title" to "语文", "subtitle" to "开学", "accent" to "pink",
                "sort_order" to 0, "media_asset_id" to null,
            ),
        ),
    )

    /**
     * By default an episode is a free preview, but the caller decides whether its media is ready
     * and sets its duration in seconds.
     */
    private fun episode(id: Int, slug: String, index: Int, duration: Int, ready: Boolean, policy: String = "free_preview") = obj(
        "id" to uuid(id), "slug" to slug, "title" to "第${index}课", "media_type" to "audio_only",
        "access_policy" to policy, "media_ready" to ready, "duration_seconds" to duration,
        "summary" to "概要", "knowledge" to "知识点", "sort_order" to index,
    )

    private fun section(id: Int, slug: String, order: Int, vararg episodes: JSONObject) =
        obj("id" to uuid(id), "slug" to slug, "title" to "单元", "sort_order" to order, "episodes" to arr(*episodes))

    /**
     * The series detail is series 10 with subject 0 embedded and two sections holding three
     * episodes, which matches visible_episode_count 3. Episode 40 is ready, episode 41 is not
     * ready and needs an entitlement, and episode 42 is ready under a slug that the manifest does
     * not know.
     */
    private val seriesDocument = series(10, "audio", 0, 3).apply {
        put("subject", subject(0))
        put(
            "sections",
            arr(
                section(30, "unit-1", 0, episode(40, "chinese-audio-01-1", 0, 300, true), episode(41, "chinese-audio-01-2", 1, 360, false, "entitlement_required")),
                section(31, "unit-2", 1, episode(42, "chinese-audio-01-9", 0, 200, true)),
            ),
        )
    }

    @Test
    fun homeDocumentGivesSubjectsInFixedOrderAndSeries() {
        val parsed = parseCatalogHomeDocument(home.toString())
        assertEquals(SUBJECT_SLUGS, parsed.subjects.map { it.slug })
        assertEquals(listOf("chinese-audio-01", "chinese-video-01"), parsed.series.map { it.slug })
    }

    @Test
    fun homeDocumentOfEachBrokenKindIsRefused() {
        // Each pair is a label and a document built from the valid home. The label appears in any
        // failure. Most edits touch one path; for example, placement id uuid(3) collides with the
        // third subject's id, and series subject_id uuid(2) points at the second subject instead
        // of the first.
        assertRefused(
            ::parseCatalogHomeDocument,
            "not JSON" to "{\"subjects\":",
            "extra key" to home.with("extra" to 1),
            "missing key" to home.with("subjects.0.title" to REMOVE),
            "integer as string" to home.with("series.0.sort_order" to "0"),
            "padded text" to home.with("series.0.title" to " 语文"),
            "uppercase uuid" to home.with("subjects.0.id" to "00000000-0000-4000-8000-00000000000A"),
            "bad slug" to home.with("series.0.slug" to "Chinese--audio"),
            "unknown accent" to home.with("subjects.2.accent" to "red"),
            "subject missing" to home.with("subjects.4" to REMOVE),
            "subjects out of order" to home.with("subjects.0.slug" to "math"),
            "series under another subject" to home.with("series.0.subject_id" to uuid(2)),
            "series out of order" to home.with("series.0.sort_order" to 5),
            "no series" to home.with("series" to arr()),
            "identifier reused" to home.with("placements.0.id" to uuid(3)),
            "placement with media" to home.with("placements.0.media_asset_id" to uuid(21)),
        )
    }

    @Test
    fun seriesEpisodesBindAgainstTheRemoteManifest() {
        val detail = parseSeriesDocument(seriesDocument.toString())
        // Sections are flattened in order, so indexes 0, 1 and 2 are episodes 40, 41 and 42 and
        // show the three availability outcomes.
        val episodes = detail.sections.flatMap { it.episodes }
        // In the manifest and ready: playable through the manifest's object key.
        assertEquals(CourseAvailability.Playable, episodes[0].availability)
        assertEquals(
            EpisodeMediaSource.Remote(RemoteMediaManifest.bySlug.getValue("chinese-audio-01-1").objectKey),
            episodes[0].route?.source,
        )
        // In the manifest, not ready: coming soon without a route.
        assertEquals(CourseAvailability.ComingSoon, episodes[1].availability)
        assertNull(episodes[1].route)
        assertEquals(EpisodeAccessPolicy.EntitlementRequired, episodes[1].accessPolicy)
        // Ready but unknown to the manifest: nothing to play.
        assertEquals(CourseAvailability.Unavailable, episodes[2].availability)
        assertNull(episodes[2].route)
    }

    @Test
    fun seriesDocumentOfEachBrokenKindIsRefused() {
        // The baseline's 300 seconds for episode 40 is accepted, while 301 is refused. In the
        // media case every audio_only becomes video_only along with the content kind, so the
        // series and its episodes agree with each other but no longer with the manifest. Episode
        // 42 is absent from the manifest, so its zero duration is refused even with no manifest
        // entry to compare against. A section slug equal to the series slug is refused as a reused
        // slug.
        assertRefused(
            ::parseSeriesDocument,
            "summary keys only" to series(10, "audio", 0, 3).toString(),
            "duration differs from manifest" to seriesDocument.with("sections.0.episodes.0.duration_seconds" to 301),
            "media type differs from manifest" to
                seriesDocument.with("content_kind" to "video").replace("audio_only", "video_only"),
            "episode media differs from series" to seriesDocument.with("sections.1.episodes.0.media_type" to "video_only"),
            "visible count differs" to seriesDocument.with("visible_episode_count" to 4),
            "subject differs" to seriesDocument.with("subject.id" to uuid(2)),
            "section order differs" to seriesDocument.with("sections.1.sort_order" to 2),
            "episode order differs" to seriesDocument.with("sections.0.episodes.1.sort_order" to 0),
            "slug reused" to seriesDocument.with("sections.1.slug" to "chinese-audio-01"),
            "zero duration" to seriesDocument.with("sections.1.episodes.0.duration_seconds" to 0),
            "no sections" to seriesDocument.with("sections" to arr()),
        )
    }
}
