/*
 * Builds a fixed, in-code catalog for one subject, with an audio series and a video series of four
 * episodes each, and indexes every episode by slug. The catalog is created once, when the object
 * is first used. The slug map reads episodes out of it by position, so the catalog must be
 * initialized first. Availability binding is passed straight through to ProductionMediaContract.
 */
package com.beldevia.kidclass.production

object ExperienceManifestContract {
    /**
     * The audio and video lists mirror each other: they share titles, durations, summaries and
     * knowledge lines, and differ only in asset path, byte size and digest.
     */
    val catalog: ExperienceCatalog = run {
        val audioEpisodes = listOf(
            episode("growth-audio-01-01", "欢迎来到父与子成长课堂", ExperienceMediaType.Audio, "production/courses/audio/01-welcome.wav", 917_062, "a408703c0076f4b826ca25d1e87e634a8e74f3ba4f241322119e57cde7c1ee78", 20, "认识成长课堂的学习方式。", "和家长一起听、看、表达自己的想法。", 0),
            episode("growth-audio-01-02", "汉字“休”的小发现", ExperienceMediaType.Audio, "production/courses/audio/02-language.wav", 700_246, "a0ecfa22619fb60fde115f414637f86355726b71b99aecdf55becd53da63e76b", 15, "从字形里发现汉字“休”的意思。", "观察“人”和“木”的组合，理解汉字造字的趣味。", 1),
            episode("growth-audio-01-03", "影子为什么会变长", ExperienceMediaType.Audio, "production/courses/audio/03-science.wav", 646_102, "14988dbc288f5d5320e84ff72ca1be714d8ce68840a7db6dea2f3d1fc971e155", 14, "观察一天中影子长短的变化。", "太阳高度变化会影响影子的方向和长度。", 2),
            episode("growth-audio-01-04", "今天的亲子小任务", ExperienceMediaType.Audio, "production/courses/audio/04-parent-task.wav", 864_152, "f40c55f399d072472614d73eb08b38b100e20b3b6a5dd9f97c86f1e3d1e9dd5a", 19, "和家长分享最喜欢的课程与收获。", "练习表达理由、倾听家长并共同总结。", 3),
        )
        val audioSeries = ExperienceSeries("growth-audio-01", "父与子一起听", "用声音陪伴每一次发现", "audio", "orange", "growth-audio-01", 0, "growth-audio-01-all", "一起听全部课程", audioEpisodes)
        val videoEpisodes = listOf(
            episode("growth-video-01-01", "欢迎来到父与子成长课堂", ExperienceMediaType.Video, "production/courses/video/01-welcome.mp4", 249_168, "c5b54a7c6165153319aac16b0bdb62a6137c413b23680f51486f70d33e3be5e3", 20, "认识成长课堂的学习方式。", "和家长一起听、看、表达自己的想法。", 0),
            episode("growth-video-01-02", "汉字“休”的小发现", ExperienceMediaType.Video, "production/courses/video/02-language.mp4", 175_726, "63bba0af83f742062540d5f266c50973c81d3716274fd03a63aba8e15bb1694e", 15, "从字形里发现汉字“休”的意思。", "观察“人”和“木”的组合，理解汉字造字的趣味。", 1),
            episode("growth-video-01-03", "影子为什么会变长", ExperienceMediaType.Video, "production/courses/video/03-science.mp4", 179_961, "c99bf60896a445cf9c936d986d4dd81c850a7d5703708d066beefb4d4dcab545", 14, "观察一天中影子长短的变化。", "太阳高度变化会影响影子的方向和长度。", 2),
            episode("growth-video-01-04", "今天的亲子小任务", ExperienceMediaType.Video, "production/courses/video/04-parent-task.mp4", 242_144, "579f3b0273096613c60209ca520e051fbc055d30b5f04cacad24548050eab58e", 19, "和家长分享最喜欢的课程与收获。", "练习表达理由、倾听家长并共同总结。", 3),
        )
        val videoSeries = ExperienceSeries("growth-video-01", "父与子一起看", "用画面记录每一次成长", "video", "blue", "growth-video-01", 1, "growth-video-01-all", "一起看全部课程", videoEpisodes)
        // This list order fixes the indices that the slug map relies on: audio is series 0 and
        // video is series 1.
        ExperienceCatalog("growth", "成长课堂", "成长", "父与子一起听、一起看、一起成长", "orange", listOf(audioSeries, videoSeries))
    }
    /**
     * Declared after catalog because object properties initialize from top to bottom. If this map
     * were moved above catalog, catalog would still be null here and building the map would throw.
     * The keys are written by hand, so renaming an episode's slug also means updating its key
     * here.
     */
    private val localEpisodesBySlug = mapOf(
        "growth-audio-01-01" to catalog.series[0].episodes[0],
        "growth-audio-01-02" to catalog.series[0].episodes[1],
        "growth-audio-01-03" to catalog.series[0].episodes[2],
        "growth-audio-01-04" to catalog.series[0].episodes[3],
        "growth-video-01-01" to catalog.series[1].episodes[0],
        "growth-video-01-02" to catalog.series[1].episodes[1],
        "growth-video-01-03" to catalog.series[1].episodes[2],
        "growth-video-01-04" to catalog.series[1].episodes[3],
    )

    /**
     * Returns null for any slug that is not a key in the map.
     */
    fun localEpisodeOrNull(slug: String): ExperienceEpisode? = localEpisodesBySlug[slug]

    /**
     * Only forwards to ProductionMediaContract and never consults the catalog, so slugs outside it
     * are passed on unchanged.
     */
    fun bindAvailability(
        slug: String,
        mediaType: ExperienceMediaType,
        durationSeconds: Int,
        mediaReady: Boolean,
    ): CourseBinding = ProductionMediaContract.bindAvailability(slug, mediaType, durationSeconds, mediaReady)

    /**
     * Sets assetAvailable to true, so every catalog episode reports its asset as available.
     */
    private fun episode(
        slug: String,
        title: String,
        mediaType: ExperienceMediaType,
        assetPath: String,
        bytes: Int,
        sha256: String,
        durationSeconds: Int,
        summary: String,
        knowledge: String,
        sortOrder: Int,
    ): ExperienceEpisode = ExperienceEpisode(slug, title, mediaType, assetPath, bytes, sha256, durationSeconds, summary, knowledge, sortOrder, true)
}
