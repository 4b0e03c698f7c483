/*
 * Answers every PreviewCatalog call from memory: a fixed subject list, series and episodes derived
 * from RemoteMediaManifest, and weekly tasks computed from the current date in Asia/Shanghai. IDs
 * are name-based UUIDs, so the same name gives the same ID on every call and run. Profile edits
 * and the last check-in date live in mutable fields and are lost with the instance. AI, feedback
 * and redemption calls return fixed or empty results.
 */
package com.beldevia.kidclass.preview

import com.beldevia.kidclass.app.PreviewCatalog
import com.beldevia.kidclass.production.AiAnswer
import com.beldevia.kidclass.production.AiConsent
import com.beldevia.kidclass.production.AiConversation
import com.beldevia.kidclass.production.CatalogHome
import com.beldevia.kidclass.production.CheckInStatus
import com.beldevia.kidclass.production.ChildProfile
import com.beldevia.kidclass.production.CurrentTasks
import com.beldevia.kidclass.production.EpisodeAccessPolicy
import com.beldevia.kidclass.production.EpisodeDetail
import com.beldevia.kidclass.production.ExperienceMediaType
import com.beldevia.kidclass.production.FeedbackItem
import com.beldevia.kidclass.production.FeedbackReceipt
import com.beldevia.kidclass.production.ProductionContract
import com.beldevia.kidclass.production.ProductionMediaContract
import com.beldevia.kidclass.production.RedemptionPage
import com.beldevia.kidclass.production.RegionNames
import com.beldevia.kidclass.production.RemoteMediaManifest
import com.beldevia.kidclass.production.SeriesDetail
import com.beldevia.kidclass.production.SeriesSection
import com.beldevia.kidclass.production.SeriesSummary
import com.beldevia.kidclass.production.SubjectSummary
import com.beldevia.kidclass.production.TaskDay
import com.beldevia.kidclass.production.TaskItem
import com.beldevia.kidclass.production.UpdateProfile
import com.beldevia.kidclass.production.UserProfile
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.UUID

/**
 * 预览版的示例数据：五个学科，RemoteMediaManifest 里的系列与课程（同样的 slug 和时长，课程照常绑定），
 * 本周任务、签到、个人信息和 AI 答疑都在内存里应答，不连任何服务器。
 */
class SamplePreviewCatalog : PreviewCatalog {
    /**
     * Each row is destructured into slug, title, subtitle and accent, and its index becomes the
     * sort order; every manifest subjectSlug must match exactly one of these, or the single
     * lookups in details and tasks throw.
     */
    private val subjects = listOf(
        listOf("chinese", "语文", "读儿歌、认汉字、讲故事", "orange"),
        listOf("math", "数学", "数一数、比一比、找规律", "blue"),
        listOf("english", "英语", "听儿歌、学单词、开口说", "purple"),
        listOf("science", "科学", "看自然、做实验、问为什么", "green"),
        listOf("general", "综合", "习惯、安全与生活小常识", "yellow"),
    ).mapIndexed { index, (slug, title, subtitle, accent) ->
        SubjectSummary(id(slug), slug, title, title, subtitle, accent, index)
    }

    // One series per manifest series; only the first lesson of each is a free preview.
    private val details = RemoteMediaManifest.entries.groupBy { it.seriesSlug }.mapValues { (slug, entries) ->
        val subject = subjects.single { it.slug == entries.first().subjectSlug }
        // The series kind comes from its first entry alone.
        val kind = if (entries.first().mediaType == ExperienceMediaType.Audio) "audio" else "video"
        // The series title is the first entry's title up to its first space, or the whole title if
        // it has none.
        val title = entries.first().title.substringBefore(' ')
        // Episodes keep manifest order within the series; index 0 is the free preview, and every
        // binding is made with media ready.
        val episodes = entries.mapIndexed { index, entry ->
            val binding = ProductionMediaContract.bindAvailability(entry.slug, entry.mediaType, entry.durationSeconds, mediaReady = true)
            EpisodeDetail(
                id(entry.slug), entry.slug, entry.title, entry.mediaType, entry.durationSeconds,
                "${entry.title}：跟着老师学一学，边学边想。", "${entry.title}的小知识点。", index,
                binding.availability, binding.route,
                if (index == 0) EpisodeAccessPolicy.FreePreview else EpisodeAccessPolicy.EntitlementRequired,
            )
        }
        // One section, with the suffix -all, holds every episode, and the summary carries the
        // episode count.
        SeriesDetail(
            SeriesSummary(id(slug), subject.id, subject.slug, kind, slug, title, "每天一课，${subject.title}小知识慢慢积累", subject.accent, slug, 0, episodes.size),
            listOf(SeriesSection(id("$slug-all"), "$slug-all", "全部课程", 0, episodes)),
        )
    }

    /**
     * Replaced wholesale by updateProfile; the child's optional fields start out null.
     */
    private var profile = UserProfile(
        id("user"), "********0000",
        ChildProfile(id("child"), "小星星", "primary_1", null, null, null, null),
        RegionNames.VERSION,
    )
    /**
     * Date string of the last signIn, null until the first one; checkIn compares it with today.
     */
    private var signedOn: String? = null

    /**
     * Series summaries are sorted by slug so the home order is stable.
     */
    override fun home() = CatalogHome(subjects, details.values.map { it.summary }.sortedBy { it.slug })

    /**
     * getValue throws for a slug that is not a manifest series.
     */
    override fun series(slug: String) = details.getValue(slug)

    override fun tasks(subjectSlug: String): CurrentTasks {
        val today = today()
        // previousOrSame keeps a Monday as is; on a Wednesday it steps back two days.
        val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // Padded to two digits, e.g. week 7 becomes "07".
        val week = today.get(WeekFields.ISO.weekOfWeekBasedYear()).toString().padStart(2, '0')
        val items = listOf("any-3" to "完成 3 集课程", "audio-1" to "完成 1 集音频", "video-1" to "完成 1 集视频").map { (suffix, title) ->
            val target = suffix.last().digitToInt()
            val slug = "$subjectSlug-weekly-$suffix"
            TaskItem(id(slug), slug, title, "本周$title，完成后自动发放积分。", 0, target, if (target == 3) 20 else 10, null)
        }
        // Uses the week-based year, so days at a year boundary carry the same ISO year as their
        // week; seven days from Monday to Sunday all start at zero, and the last argument is
        // today's offset from Monday.
        return CurrentTasks(
            subjects.single { it.slug == subjectSlug }.id, subjectSlug,
            "weekly:${today.get(WeekFields.ISO.weekBasedYear())}-W$week", monday.toString(), monday.plusDays(6).toString(),
            items, (0L..6L).map { TaskDay(monday.plusDays(it).toString(), 0) }, (today.toEpochDay() - monday.toEpochDay()).toInt(),
        )
    }

    override fun profile() = profile

    /**
     * Replaces every child field and the region version from the command; the user ID and phone
     * stay as they were.
     */
    override fun updateProfile(command: UpdateProfile): UserProfile {
        profile = profile.copy(
            child = profile.child.copy(
                nickname = command.nickname, grade = command.grade, gender = command.gender, birthday = command.birthday,
                provinceCode = command.provinceCode, cityCode = command.cityCode,
            ),
            regionDatasetVersion = command.regionDatasetVersion,
        )
        return profile
    }

    override fun aiConsent() = AiConsent("2026-06", "${ProductionContract.API_ORIGIN}/ai-policy", granted = true)

    // Preview answers are not persisted, so they never show up in aiConversations().
    override fun aiAnswer(question: String) =
        AiAnswer(null, "关于「$question」：这是预览版的示例回答，想一想身边的例子，再问问爸爸妈妈吧。", persisted = false, replayed = false)

    override fun aiConversations() = emptyList<AiConversation>()

    /**
     * Counts as signed only when signedOn equals today's date string; the streak is then 1 and the
     * award is the first reward.
     */
    override fun checkIn(): CheckInStatus {
        val today = today().toString()
        val signed = signedOn == today
        return CheckInStatus(today, today, if (signed) 1 else 0, signed, REWARDS, if (signed) REWARDS[0] else 0)
    }

    /**
     * Stores the given date as is, then reports checkIn with awardedPoints set to the first
     * reward.
     */
    override fun signIn(expectedDate: String): CheckInStatus {
        signedOn = expectedDate
        return checkIn().copy(awardedPoints = REWARDS[0])
    }

    override fun redemptions() = RedemptionPage(emptyList(), hasMore = false, nextCursor = null)

    override fun feedbackHistory() = emptyList<FeedbackItem>()

    /**
     * Each call gets a fresh random ID and a timestamp in Shanghai time truncated to whole
     * seconds.
     */
    override fun feedbackReceipt() =
        FeedbackReceipt(UUID.randomUUID().toString(), "submitted", OffsetDateTime.now(SHANGHAI).withNano(0).toString())

    private fun today() = LocalDate.now(SHANGHAI)

    /**
     * nameUUIDFromBytes hashes the prefixed name, so equal names always yield equal IDs.
     */
    private fun id(name: String) = UUID.nameUUIDFromBytes("preview:$name".toByteArray()).toString()

    private companion object {
        val SHANGHAI: ZoneId = ZoneId.of("Asia/Shanghai")
        // The full list goes into CheckInStatus, but only its first entry is ever awarded here.
        val REWARDS = listOf(5, 5, 10, 10, 15, 15, 30)
    }
}
