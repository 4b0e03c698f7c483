package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.CourseAvailability
import com.beldevia.kidclass.production.CurrentTasks
import com.beldevia.kidclass.production.EpisodeAccessPolicy
import com.beldevia.kidclass.production.EpisodeDetail
import com.beldevia.kidclass.production.SeriesDetail
import com.beldevia.kidclass.production.SeriesSection

const val EXPERIENCE_CONTENT_VERSION = "2026.08.12.1"
const val LOCAL_MEDIA_ROUTE_NAME = "beldevia-local-media-player"

internal fun AppRoute.isProtected(): Boolean = this is AppRoute.Questions || this == AppRoute.Redeem || this is AppRoute.Profile || this == AppRoute.Support

val ExperienceAppState.screen: Screen
    get() = when (route) {
        AppRoute.Login -> Screen.Login
        AppRoute.Loading -> Screen.Loading
        AppRoute.Error -> Screen.Error
        is AppRoute.Episodes -> Screen.SeriesDetail
        else -> Screen.Catalog
    }

/**
 * True only for a non-null matching subject with exactly three items in this fixed slug order and
 * seven days in strictly increasing date order, with todayIndex among them.
 */
fun CurrentTasks.isValidTaskProjection(expectedSubjectId: String?): Boolean = expectedSubjectId != null && subjectId == expectedSubjectId && items.size == 3 && days.size == 7 && todayIndex in days.indices && items.map { it.slug } == listOf("$subjectSlug-weekly-any-3", "$subjectSlug-weekly-audio-1", "$subjectSlug-weekly-video-1") && days.zipWithNext().all { (a, b) -> a.date < b.date }

fun String.unicodeCodePointCount(): Int {
    var count = 0
    var index = 0
    while (index < length) {
        val unit = this[index]
        // A valid surrogate pair counts once, and an unpaired surrogate counts on its own. "a😀"
        // has length 3 but counts 2.
        index += if (unit.isHighSurrogate() && index + 1 < length && this[index + 1].isLowSurrogate()) 2 else 1
        count++
    }
    return count
}

fun SeriesDetail.withResolvedAvailability(entitledSeriesIds: Set<String>?): SeriesDetail {
    // A null set means no entitlement, so non-preview episodes resolve to Locked.
    val entitled = entitledSeriesIds?.contains(summary.id) == true
    return copy(sections = sections.map { section ->
        section.copy(episodes = section.episodes.map { episode ->
            episode.copy(availability = resolveAvailability(episode.availability, episode.accessPolicy, entitled))
        })
    })
}

fun resolveAvailability(
    availability: CourseAvailability,
    policy: EpisodeAccessPolicy,
    entitled: Boolean
): CourseAvailability = when (availability) {
    // FreePreview wins over entitlement. Any state outside these three passes through unchanged.
    CourseAvailability.Playable, CourseAvailability.Preview, CourseAvailability.Locked -> if (policy == EpisodeAccessPolicy.FreePreview) CourseAvailability.Preview else if (entitled) CourseAvailability.Playable else CourseAvailability.Locked
    else -> availability
}
