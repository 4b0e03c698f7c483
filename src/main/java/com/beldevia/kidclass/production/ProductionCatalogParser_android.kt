/*
 * Validates catalog JSON strictly and turns it into catalog models: the home document becomes
 * subjects and series, and a series document becomes its series, subject, sections and episodes.
 * Each entry point parses the text through catalogObject and checks for an exact key set at every
 * object level with catalogExact. It then reads each field through the small catalog readers,
 * which throw IllegalArgumentException with a short message on any wrong type, range, format or
 * value. One identifier set and one slug set are passed through all nested parsers of a single
 * document, so a UUID or slug repeated anywhere in that document fails. Ordering rules are checked
 * while mapping, so a document is accepted only if it is already sorted.
 */
package com.beldevia.kidclass.production

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Upper bound for the number of series in the home document; an empty series array also fails.
 */
private const val MAX_SERIES = 200

/**
 * Lowercase alphanumeric runs joined by single hyphens: "growth-audio-01" matches, while "-a",
 * "a--b" and "A" do not.
 */
private val SLUG = Regex("^[a-z0-9]+(?:-[a-z0-9]+)*$")
private val ACCENTS = setOf("orange", "blue", "purple", "yellow", "green", "pink")
/**
 * Exact key set of a series object in the home document.
 */
private val SERIES_SUMMARY_KEYS = arrayOf(
    "id",
    "subject_id",
    "subject_slug",
    "content_kind",
    "slug",
    "title",
    "subtitle",
    "accent",
    "cover",
    "sort_order",
    "visible_episode_count",
)
/**
 * The series document checks these keys at its root, so the series fields sit beside subject and
 * sections rather than being nested.
 */
private val SERIES_DETAIL_KEYS = SERIES_SUMMARY_KEYS + arrayOf("subject", "sections")

/**
 * Public pass-through to ProductionMediaContract.bindAvailability; parseEpisode calls it to get
 * the availability and route stored on each episode.
 */
fun bindAvailability(
    slug: String,
    mediaType: ExperienceMediaType,
    durationSeconds: Int,
    mediaReady: Boolean,
): CourseBinding {
    return ProductionMediaContract.bindAvailability(
        slug,
        mediaType,
        durationSeconds,
        mediaReady,
    )
}

/**
 * Subjects must match SUBJECT_SLUGS one to one, in that order, with sort_order equal to their
 * position. Series must point at a listed subject and appear sorted. Placements are only validated
 * and are not returned.
 */
fun parseCatalogHomeDocument(document: String): CatalogHome {
    val root = catalogObject(document)
    catalogExact(root, "subjects", "series", "placements")
    val identifiers = linkedSetOf<String>()
    val slugs = linkedSetOf<String>()
    val subjectItems = catalogArray(root, "subjects")
    require(subjectItems.length() == SUBJECT_SLUGS.size) { "catalog subject count differs" }
    val subjects = (0 until subjectItems.length()).map { index ->
        val subject = catalogObjectAt(subjectItems, index).parseSubject(identifiers)
        // Example: the subject at index 2 must have slug SUBJECT_SLUGS[2] and sort_order 2.
        require(subject.slug == SUBJECT_SLUGS[index] && subject.sortOrder == index) {
            "catalog subject order differs"
        }
        // Subject slugs enter the shared slug set here, so a series whose slug equals a subject
        // slug is rejected later.
        require(slugs.add(subject.slug)) { "catalog subject slug is duplicated" }
        subject
    }
    val subjectById = subjects.associateBy { it.id }
    val subjectBySlug = subjects.associateBy { it.slug }
    val seriesItems = catalogArray(root, "series")
    require(seriesItems.length() in 1..MAX_SERIES) { "catalog series count differs" }
    // Last sort_order seen for each subject slug and content kind pair. Within a pair the orders
    // must strictly rise, so two audio series of one subject cannot share an order.
    val orders = mutableMapOf<Pair<String, String>, Int>()
    var previousSeries: Pair<Int, String>? = null
    val series = (0 until seriesItems.length()).map { index ->
        val item = catalogObjectAt(seriesItems, index).parseSeriesSummary(
            identifiers,
            slugs,
        )
        // A subjectId that names no parsed subject gives a null parent, whose null slug never
        // equals the non-null subjectSlug, so it fails here.
        val parent = subjectById[item.subjectId]
        require(parent?.slug == item.subjectSlug) { "series parent differs" }
        require(subjectBySlug.containsKey(item.subjectSlug)) { "series subject differs" }
        val key = item.subjectSlug to item.contentKind
        require(item.sortOrder > (orders[key] ?: -1)) { "series order differs" }
        orders[key] = item.sortOrder
        // The response lists series by sort order, then by slug.
        val previous = previousSeries
        // Ties on sort_order need a strictly greater slug: (1, "a") then (1, "b") passes, while
        // (1, "b") then (1, "a") or an exact repeat fails.
        require(
            previous == null || item.sortOrder > previous.first ||
                (item.sortOrder == previous.first && item.slug > previous.second),
        ) {
            "series response order differs"
        }
        previousSeries = item.sortOrder to item.slug
        item
    }
    // Placements share the identifier set, so their ids must differ from every subject and series
    // id.
    parsePlacements(catalogArray(root, "placements"), identifiers)
    return CatalogHome(subjects, series)
}

/**
 * The root holds the series fields plus the embedded subject and sections. Sections and their
 * episodes must be listed with sort_order equal to their index, and the total episode count must
 * equal visible_episode_count.
 */
fun parseSeriesDocument(document: String): SeriesDetail {
    val root = catalogObject(document)
    catalogExact(root, *SERIES_DETAIL_KEYS)
    val identifiers = linkedSetOf<String>()
    val slugs = linkedSetOf<String>()
    // allowDetail skips the summary key check, because the root also carries subject and sections
    // and its keys were already checked just above.
    val series = root.parseSeriesSummary(identifiers, slugs, allowDetail = true)
    val subject = catalogObject(root, "subject").parseSubject(identifiers)
    require(subject.id == series.subjectId && subject.slug == series.subjectSlug) {
        "series subject differs"
    }
    val sectionItems = catalogArray(root, "sections")
    require(sectionItems.length() in 1..20) { "series section count differs" }
    var episodeCount = 0
    var previousSection = -1
    val sections = (0 until sectionItems.length()).map { index ->
        val item = catalogObjectAt(sectionItems, index)
        catalogExact(item, "id", "slug", "title", "sort_order", "episodes")
        val id = catalogUuid(item, "id")
        require(identifiers.add(id)) { "catalog identifier is duplicated" }
        val slug = catalogSlug(item, "slug")
        require(slugs.add(slug)) { "catalog slug is duplicated" }
        val order = catalogInt(item, "sort_order", 0, 10_000)
        // order == index already implies a strict rise: orders 0, 1, 2 pass, while 0, 2 fails at
        // index 1.
        require(order == index && order > previousSection) { "section order differs" }
        val episodeItems = catalogArray(item, "episodes")
        require(episodeItems.length() in 1..100) { "episode count differs" }
        var previousEpisode = -1
        // Each episode gets the series content kind so its media type can be checked against the
        // series.
        val episodes = (0 until episodeItems.length()).map { episodeIndex ->
            val episode = catalogObjectAt(episodeItems, episodeIndex).parseEpisode(
                series.contentKind,
                identifiers,
                slugs,
            )
            require(episode.sortOrder == episodeIndex && episode.sortOrder > previousEpisode) {
                "episode order differs"
            }
            previousEpisode = episode.sortOrder
            episode
        }
        episodeCount += episodes.size
        previousSection = order
        SeriesSection(
            id,
            slug,
            catalogString(item, "title", 1, 100),
            order,
            episodes,
        )
    }
    // Example: sections with 3 and 4 episodes need visible_episode_count 7.
    require(episodeCount == series.visibleEpisodeCount) {
        "visible episode count differs"
    }
    return SeriesDetail(series, sections)
}

/**
 * Records the subject id in the shared identifier set. The slug is left for the caller to track,
 * and only the home document does so.
 */
private fun JSONObject.parseSubject(
    identifiers: MutableSet<String>,
): SubjectSummary {
    catalogExact(this, "id", "slug", "title", "short_title", "subtitle", "accent", "sort_order")
    val id = catalogUuid(this, "id")
    require(identifiers.add(id)) { "catalog identifier is duplicated" }
    return SubjectSummary(
        id,
        catalogSlug(this, "slug"),
        catalogString(this, "title", 1, 100),
        catalogString(this, "short_title", 1, 16),
        catalogString(this, "subtitle", 1, 255),
        catalogEnum(this, "accent", ACCENTS),
        catalogInt(this, "sort_order", 0, 10_000),
    )
}

/**
 * subject_id is format-checked here, but its link to a real subject is left to the caller; cover
 * must also be a slug.
 */
private fun JSONObject.parseSeriesSummary(
    identifiers: MutableSet<String>,
    slugs: MutableSet<String>,
    allowDetail: Boolean = false,
): SeriesSummary {
    if (!allowDetail) catalogExact(this, *SERIES_SUMMARY_KEYS)
    val id = catalogUuid(this, "id")
    require(identifiers.add(id)) { "catalog identifier is duplicated" }
    val slug = catalogSlug(this, "slug")
    require(slugs.add(slug)) { "catalog slug is duplicated" }
    val subjectSlug = catalogSlug(this, "subject_slug")
    val contentKind = catalogEnum(this, "content_kind", setOf("audio", "video"))
    return SeriesSummary(
        id,
        catalogUuid(this, "subject_id"),
        subjectSlug,
        contentKind,
        slug,
        catalogString(this, "title", 1, 100),
        catalogString(this, "subtitle", 1, 255),
        catalogEnum(this, "accent", ACCENTS),
        catalogSlug(this, "cover"),
        catalogInt(this, "sort_order", 0, 10_000),
        catalogInt(this, "visible_episode_count", 0, 10_000),
    )
}

/**
 * Maps the media_type and access_policy strings to enums, and requires audio_only exactly when the
 * series content kind is audio.
 */
private fun JSONObject.parseEpisode(
    contentKind: String,
    identifiers: MutableSet<String>,
    slugs: MutableSet<String>,
): EpisodeDetail {
    catalogExact(
        this,
        "id",
        "slug",
        "title",
        "media_type",
        "access_policy",
        "media_ready",
        "duration_seconds",
        "summary",
        "knowledge",
        "sort_order",
    )
    val id = catalogUuid(this, "id")
    require(identifiers.add(id)) { "catalog identifier is duplicated" }
    val slug = catalogSlug(this, "slug")
    require(slugs.add(slug)) { "catalog slug is duplicated" }
    val mediaType = if (catalogEnum(this, "media_type", setOf("audio_only", "video_only")) ==
        "audio_only"
    ) {
        ExperienceMediaType.Audio
    } else {
        ExperienceMediaType.Video
    }
    // An audio series accepts only audio_only episodes, and a video series only video_only ones.
    require((contentKind == "audio") == (mediaType == ExperienceMediaType.Audio)) {
        "episode media differs from series"
    }
    val policy = if (catalogEnum(this, "access_policy", setOf("free_preview", "entitlement_required")) ==
        "free_preview"
    ) {
        EpisodeAccessPolicy.FreePreview
    } else {
        EpisodeAccessPolicy.EntitlementRequired
    }
    val mediaReady = catalogBoolean(this, "media_ready")
    val durationSeconds = catalogInt(this, "duration_seconds", 1, 86_400)
    // Availability and route come from bindAvailability, derived from slug, media type, duration
    // and readiness rather than read from the JSON.
    val binding = bindAvailability(
        slug,
        mediaType,
        durationSeconds,
        mediaReady,
    )
    return EpisodeDetail(
        id,
        slug,
        catalogString(this, "title", 1, 200),
        mediaType,
        durationSeconds,
        catalogString(this, "summary", 1, 1_000),
        catalogString(this, "knowledge", 1, 1_000),
        catalogInt(this, "sort_order", 0, 10_000),
        binding.availability,
        binding.route,
        policy,
    )
}

/**
 * Checks every placement field without building anything. sort_order must strictly rise.
 * media_asset_id must be present as a key, since catalogExact requires it, yet hold JSON null.
 */
private fun parsePlacements(values: JSONArray, identifiers: MutableSet<String>) {
    var previous = -1
    for (index in 0 until values.length()) {
        val item = catalogObjectAt(values, index)
        catalogExact(
            item,
            "id",
            "slug",
            "placement",
            "target_type",
            "target_id",
            "eyebrow",
            "title",
            "subtitle",
            "accent",
            "sort_order",
            "media_asset_id",
        )
        require(identifiers.add(catalogUuid(item, "id"))) { "catalog identifier is duplicated" }
        catalogSlug(item, "slug")
        catalogString(item, "placement", 1, 64)
        catalogEnum(item, "target_type", setOf("subject", "series", "action"))
        catalogUuid(item, "target_id")
        catalogString(item, "eyebrow", 1, 64)
        catalogString(item, "title", 1, 100)
        catalogString(item, "subtitle", 1, 255)
        catalogEnum(item, "accent", ACCENTS)
        val order = catalogInt(item, "sort_order", 0, 10_000)
        require(order > previous) { "placement order differs" }
        require(item.isNull("media_asset_id")) { "placement media differs" }
        previous = order
    }
}

/**
 * Any failure in the nesting check or in JSONObject parsing, including a root that is not an
 * object, becomes one IllegalArgumentException, so callers see a single error type.
 */
private fun catalogObject(document: String): JSONObject {
    return try {
        requireBoundedJsonNesting(document)
        JSONObject(document)
    } catch (_: Exception) {
        throw IllegalArgumentException("catalog JSON differs")
    }
}

/**
 * Compares key sets, so both a missing key and an extra key fail, while key order is ignored.
 */
private fun catalogExact(value: JSONObject, vararg names: String) {
    val actual = buildSet {
        val keys = value.keys()
        while (keys.hasNext()) add(keys.next())
    }
    require(actual == names.toSet()) { "catalog properties differ" }
}

private fun catalogObject(value: JSONObject, name: String): JSONObject {
    return value.opt(name) as? JSONObject ?: throw IllegalArgumentException("catalog object differs")
}

private fun catalogObjectAt(value: JSONArray, index: Int): JSONObject {
    return value.opt(index) as? JSONObject ?: throw IllegalArgumentException("catalog array item differs")
}

private fun catalogArray(value: JSONObject, name: String): JSONArray {
    return value.opt(name) as? JSONArray ?: throw IllegalArgumentException("catalog array differs")
}

/**
 * Rejects values that are not strings (numbers are not coerced), lengths outside the range counted
 * in UTF-16 units, and leading or trailing whitespace.
 */
private fun catalogString(
    value: JSONObject,
    name: String,
    minimum: Int,
    maximum: Int,
): String {
    val text = value.opt(name) as? String ?: throw IllegalArgumentException("catalog scalar differs")
    require(
        text.length in minimum..maximum &&
            text == text.trim(),
    ) { "catalog scalar differs" }
    return text
}

private fun catalogSlug(value: JSONObject, name: String): String {
    return catalogString(value, name, 1, 80).also {
        require(SLUG.matches(it)) { "catalog slug differs" }
    }
}

/**
 * The text must survive a UUID round trip unchanged, which requires the lowercase hyphenated
 * 36-character form; an uppercase UUID fails because toString prints lowercase.
 */
private fun catalogUuid(value: JSONObject, name: String): String {
    val text = catalogString(value, name, 36, 36)
    require(runCatching { UUID.fromString(text).toString() }.getOrNull() == text) {
        "catalog identifier differs"
    }
    return text
}

/**
 * Only values that org.json holds as Int pass. A number beyond the Int range parsed as Long, a
 * decimal such as 1.0 parsed as Double, or a numeric string is rejected.
 */
private fun catalogInt(value: JSONObject, name: String, minimum: Int, maximum: Int): Int {
    return when (val number = value.opt(name)) {
        is Int -> number.takeIf { it in minimum..maximum }
        else -> null
    } ?: throw IllegalArgumentException("catalog integer differs")
}

/**
 * Only a JSON boolean passes; the strings "true" or "false" fail.
 */
private fun catalogBoolean(value: JSONObject, name: String): Boolean {
    return value.opt(name) as? Boolean ?: throw IllegalArgumentException("catalog boolean differs")
}

/**
 * Enum values go through catalogString first, so before the membership check they must also be
 * trimmed and at most 64 characters long.
 */
private fun catalogEnum(
    value: JSONObject,
    name: String,
    allowed: Set<String>,
): String {
    return catalogString(value, name, 1, 64).also {
        require(it in allowed) { "catalog enum differs" }
    }
}
