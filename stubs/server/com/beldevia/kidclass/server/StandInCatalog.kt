// Stands in for the app's backend, which cannot be had: the catalog, redeem codes and settings,
// read from stubs/server/catalog.json, with ids derived from the slugs.
package com.beldevia.kidclass.server

import java.io.File
import java.time.OffsetDateTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Subject(val id: String, val slug: String, val json: JSONObject)

class Series(
    val id: String,
    val slug: String,
    val subject: Subject,
    val kind: String,
    val cover: String,
    val sortOrder: Int,
    val source: JSONObject,
) {
    val sections = ArrayList<Section>()
    val episodes get() = sections.flatMap { it.episodes }
    val title: String = source.getString("title")
}

class Section(val id: String, val slug: String, val title: String, val sortOrder: Int) {
    val episodes = ArrayList<Episode>()
}

class Episode(
    val id: String,
    val slug: String,
    val title: String,
    val series: Series,
    val section: Section,
    val seconds: Int,
    val free: Boolean,
    val objectKey: String,
    val sortOrder: Int,
    val source: JSONObject,
) {
    val mediaType = if (series.kind == "audio") "audio_only" else "video_only"
}

class RedeemCodeDefinition(val id: String, val code: String, val source: JSONObject, val series: List<Series>) {
    val policy: String = source.getString("policy")
    val label: String? = source.optString("label").takeIf { !source.isNull("label") }
    val validFrom: OffsetDateTime? = source.optString("valid_from").takeIf { it.isNotEmpty() }?.let(OffsetDateTime::parse)
    val validUntil: OffsetDateTime? = source.optString("valid_until").takeIf { it.isNotEmpty() }?.let(OffsetDateTime::parse)
    val disabled = source.optBoolean("disabled")

    /** "ABCD-****" for 8-character codes, "ABCD*-*****-*****-*****-****YZ" for 26-character ones. */
    val maskedHint: String =
        if (code.length == 8) code.take(4) + "-****" else code.take(4) + "*-*****-*****-*****-****" + code.takeLast(2)
}

class StandInCatalog(val root: File, val data: JSONObject) {
    val subjects = ArrayList<Subject>()
    val series = ArrayList<Series>()
    val episodes = ArrayList<Episode>()
    val codes = ArrayList<RedeemCodeDefinition>()

    val seriesBySlug get() = series.associateBy { it.slug }
    val episodeById get() = episodes.associateBy { it.id }
    val episodeBySlug get() = episodes.associateBy { it.slug }
    val rewards: List<Int> get() = data.getJSONArray("check_in_rewards").let { values -> (0 until values.length()).map(values::getInt) }

    init {
        data.getJSONArray("subjects").objects().forEachIndexed { index, item ->
            val slug = item.getString("slug")
            val json = obj(
                "id" to id("subject", slug), "slug" to slug, "title" to item.getString("title"),
                "short_title" to item.getString("short_title"), "subtitle" to item.getString("subtitle"),
                "accent" to item.getString("accent"), "sort_order" to index,
            )
            subjects += Subject(json.getString("id"), slug, json)
        }
        data.getJSONArray("series").objects().forEachIndexed { index, item ->
            val slug = item.getString("slug")
            val parent = Series(
                id("series", slug), slug, subjects.single { it.slug == item.getString("subject") },
                item.getString("kind"), item.getString("cover"), index, item,
            )
            series += parent
            item.getJSONArray("sections").objects().forEachIndexed { sectionIndex, sectionItem ->
                val sectionSlug = sectionItem.getString("slug")
                val section = Section(id("section", sectionSlug), sectionSlug, sectionItem.getString("title"), sectionIndex)
                parent.sections += section
                sectionItem.getJSONArray("episodes").objects().forEachIndexed { episodeIndex, episodeItem ->
                    val episodeSlug = episodeItem.getString("slug")
                    val episode = Episode(
                        id("episode", episodeSlug), episodeSlug, episodeItem.getString("title"), parent, section,
                        episodeItem.getInt("seconds"), episodeItem.getString("access") == "free_preview",
                        episodeItem.getString("key"), episodeIndex, episodeItem,
                    )
                    section.episodes += episode
                    episodes += episode
                }
            }
        }
        data.getJSONArray("redeem_codes").objects().forEach { item ->
            val code = normalizeCode(item.getString("code"))
            val targets = item.optJSONArray("series")?.let { slugs -> (0 until slugs.length()).map { seriesBySlug.getValue(slugs.getString(it)) } }
                ?: series
            codes += RedeemCodeDefinition(id("redeem-code", code), code, item, targets)
        }
    }

    fun subjectJson(subject: Subject): JSONObject = JSONObject(subject.json.toString())

    fun seriesSummaryJson(item: Series): JSONObject = obj(
        "id" to item.id, "subject_id" to item.subject.id, "subject_slug" to item.subject.slug,
        "content_kind" to item.kind, "slug" to item.slug, "title" to item.title,
        "subtitle" to item.source.getString("subtitle"), "accent" to item.source.getString("accent"),
        "cover" to item.cover, "sort_order" to item.sortOrder, "visible_episode_count" to item.episodes.size,
    )

    fun seriesDetailJson(item: Series): JSONObject = seriesSummaryJson(item)
        .put("subject", subjectJson(item.subject))
        .put("sections", array(item.sections.map { section ->
            obj(
                "id" to section.id, "slug" to section.slug, "title" to section.title, "sort_order" to section.sortOrder,
                "episodes" to array(section.episodes.map { episode ->
                    obj(
                        "id" to episode.id, "slug" to episode.slug, "title" to episode.title,
                        "media_type" to episode.mediaType,
                        "access_policy" to if (episode.free) "free_preview" else "entitlement_required",
                        "media_ready" to mediaFile(episode.objectKey).exists(), "duration_seconds" to episode.seconds,
                        "summary" to episode.source.getString("summary"), "knowledge" to episode.source.getString("knowledge"),
                        "sort_order" to episode.sortOrder,
                    )
                }),
            )
        }))

    fun coverFile(slug: String): File? =
        File(root, "covers/$slug.png").takeIf { COVER.matches(slug) && it.isFile }

    /** Every object key of one media kind is served from the one small file of that kind. */
    fun mediaFile(objectKey: String): File =
        File(root, data.getJSONObject("media_files").optJSONArray(objectKey.substringAfterLast('.'))?.getString(0) ?: "-")

    fun mediaType(objectKey: String): String =
        data.getJSONObject("media_files").getJSONArray(objectKey.substringAfterLast('.')).getString(1)

    companion object {
        const val API_HOST = "api.learning-app.example"
        val MEDIA_HOSTS = setOf("media.playback-cdn.example", "media-bucket.object-storage.example")
        private val COVER = Regex("^c-[0-9a-f]{32}$")

        fun load(root: File) = StandInCatalog(root, JSONObject(File(root, "catalog.json").readText()))

        /** Stable ids: the same slug gives the same id on every start. */
        fun id(kind: String, slug: String): String = UUID.nameUUIDFromBytes("$kind:$slug".toByteArray()).toString()

        /** Codes are compared without case, hyphens or spaces. */
        fun normalizeCode(text: String): String = text.uppercase().filter { it != '-' && it != ' ' }
    }
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)
