/*
 * Builds a fixed list of thirty entries through the private entry helper: five subjects, each with
 * one audio and one video series of three lessons. The helper derives each entry's object key from
 * its subject, series, slug and media type, so callers pass no key. bySlug indexes the same list
 * for lookup by slug. Both are plain read-only values built once, when the object is first used,
 * and nothing in it changes them afterwards.
 */
package com.beldevia.kidclass.production

/**
 * The remote episodes the catalog can bind to: slug, series, subject, media type, duration and the
 * object key that playback authorizations sign. The lesson number is the trailing "-N" of the slug.
 */
object RemoteMediaManifest {
    /**
     * Ordered by subject, then audio before video, then lesson number. Within each series the
     * duration rises by sixty seconds per lesson, for example 300, 360 and 420 for
     * chinese-audio-01. Durations are in seconds, so a caller that works in milliseconds must
     * multiply them by 1000. Each entry's seriesSlug and subjectSlug must agree with its slug,
     * because the object key is assembled from all three. Editing one without the others produces
     * a key under the wrong folder.
     */
    val entries: List<RemoteMediaEntry> = listOf(
        entry("chinese-audio-01-1", "chinese-audio-01", "chinese", "语文听课 第1课", ExperienceMediaType.Audio, 300, 8044L, "dd9165ab3909873fc83f23fb627ce58f8ad2623d8847dbfcecb8df034ac46131", "audio/wav"),
        entry("chinese-audio-01-2", "chinese-audio-01", "chinese", "语文听课 第2课", ExperienceMediaType.Audio, 360, 8044L, "dd9165ab3909873fc83f23fb627ce58f8ad2623d8847dbfcecb8df034ac46131", "audio/wav"),
        entry("chinese-audio-01-3", "chinese-audio-01", "chinese", "语文听课 第3课", ExperienceMediaType.Audio, 420, 8044L, "dd9165ab3909873fc83f23fb627ce58f8ad2623d8847dbfcecb8df034ac46131", "audio/wav"),
        entry("chinese-video-01-1", "chinese-video-01", "chinese", "语文看课 第1课", ExperienceMediaType.Video, 360, 1060L, "2a82f94c074f90bc9c4a7eb3c058bea140975997c4b2bd09215c26bc1e4b7b9c", "video/mp4"),
        entry("chinese-video-01-2", "chinese-video-01", "chinese", "语文看课 第2课", ExperienceMediaType.Video, 420, 1060L, "2a82f94c074f90bc9c4a7eb3c058bea140975997c4b2bd09215c26bc1e4b7b9c", "video/mp4"),
        entry("chinese-video-01-3", "chinese-video-01", "chinese", "语文看课 第3课", ExperienceMediaType.Video, 480, 1060L, "2a82f94c074f90bc9c4a7eb3c058bea140975997c4b2bd09215c26bc1e4b7b9c", "video/mp4"),
        entry("math-audio-01-1", "math-audio-01", "math", "数学听课 第1课", ExperienceMediaType.Audio, 310, 8044L, "dd9165ab3909873fc83f23fb627ce58f8ad2623d8847dbfcecb8df034ac46131", "audio/wav"),
        entry("math-audio-01-2", "math-audio-01", "math", "数学听课 第2课", ExperienceMediaType.Audio, 370, 8044L, "dd9165ab3909873fc83f23fb627ce58f8ad2623d8847dbfcecb8df034ac46131", "audio/wav"),
        entry("math-audio-01-3", "math-audio-01", "math", "数学听课 第3课", ExperienceMediaType.Audio, 430, 8044L, "dd9165ab3909873fc83f23fb627ce58f8ad2623d8847dbfcecb8df034ac46131", "audio/wav"),
        entry("math-video-01-1", "math-video-01", "math", "数学看课 第1课", ExperienceMediaType.Video, 370, 1060L, "2a82f94c074f90bc9c4a7eb3c058bea140975997c4b2bd09215c26bc1e4b7b9c", "video/mp4"),
        entry("math-video-01-2", "math-video-01", "math", "数学看课 第2课", ExperienceMediaType.Video, 430, 1060L, "2a82f94c074f90bc9c4a7eb3c058bea140975997c4b2bd09215c26bc1e4b7b9c", "video/mp4"),
        entry("math-video-01-3", "math-video-01", "math", "数学看课 第3课", ExperienceMediaType.Video, 490, 1060L, "2a82f94c074f90bc9c4a7eb3c058bea140975997c4b2bd09215c26bc1e4b7b9c", "video/mp4"),
        entry("english-audio-01-1", "english-audio-01", "english", "英语听课 第1课", ExperienceMediaType.Audio, 320, 8044L, "dd9165ab3909873fc83f23fb627ce58f8ad2623d8847dbfcecb8df034ac46131", "audio/wav"),
        entry("english-audio-01-2", "english-audio-01", "english", "英语听课 第2课", ExperienceMediaType.Audio, 380, 8044L, "dd9165ab3909873fc83f23fb627ce58f8ad2623d8847dbfcecb8df034ac46131", "audio/wav"),
        entry("english-audio-01-3", "english-audio-01", "english", "英语听课 第3课", ExperienceMediaType.Audio, 440, 8044L, "dd9165ab3909873fc83f23fb627ce58f8ad2623d8847dbfcecb8df034ac46131", "audio/wav"),
        entry("english-video-01-1", "english-video-01", "english", "英语看课 第1课", ExperienceMediaType.Video, 380, 1060L, "2a82f94c074f90bc9c4a7eb3c058bea140975997c4b2bd09215c26bc1e4b7b9c", "video/mp4"),
        entry("english-video-01-2", "english-video-01", "english", "英语看课 第2课", ExperienceMediaType.Video, 440, 1060L, "2a82f94c074f90bc9c4a7eb3c058bea140975997c4b2bd09215c26bc1e4b7b9c", "video/mp4"),
        entry("english-video-01-3", "english-video-01", "english", "英语看课 第3课", ExperienceMediaType.Video, 500, 1060L, "2a82f94c074f90bc9c4a7eb3c058bea140975997c4b2bd09215c26bc1e4b7b9c", "video/mp4"),
        entry("science-audio-01-1", "science-audio-01", "science", "科学听课 第1课", ExperienceMediaType.Audio, 330, 8044L, "dd9165ab3909873fc83f23fb627ce58f8ad2623d8847dbfcecb8df034ac46131", "audio/wav"),
        entry("science-audio-01-2", "science-audio-01", "science", "科学听课 第2课", ExperienceMediaType.Audio, 390, 8044L, "dd9165ab3909873fc83f23fb627ce58f8ad2623d8847dbfcecb8df034ac46131", "audio/wav"),
        entry("science-audio-01-3", "science-audio-01", "science", "科学听课 第3课", ExperienceMediaType.Audio, 450, 8044L, "dd9165ab3909873fc83f23fb627ce58f8ad2623d8847dbfcecb8df034ac46131", "audio/wav"),
        entry("science-video-01-1", "science-video-01", "science", "科学看课 第1课", ExperienceMediaType.Video, 390, 1060L, "2a82f94c074f90bc9c4a7eb3c058bea140975997c4b2bd09215c26bc1e4b7b9c", "video/mp4"),
        entry("science-video-01-2", "science-video-01", "science", "科学看课 第2课", ExperienceMediaType.Video, 450, 1060L, "2a82f94c074f90bc9c4a7eb3c058bea140975997c4b2bd09215c26bc1e4b7b9c", "video/mp4"),
        entry("science-video-01-3", "science-video-01", "science", "科学看课 第3课", ExperienceMediaType.Video, 510, 1060L, "2a82f94c074f90bc9c4a7eb3c058bea140975997c4b2bd09215c26bc1e4b7b9c", "video/mp4"),
        entry("general-audio-01-1", "general-audio-01", "general", "综合听课 第1课", ExperienceMediaType.Audio, 340, 8044L, "dd9165ab3909873fc83f23fb627ce58f8ad2623d8847dbfcecb8df034ac46131", "audio/wav"),
        entry("general-audio-01-2", "general-audio-01", "general", "综合听课 第2课", ExperienceMediaType.Audio, 400, 8044L, "dd9165ab3909873fc83f23fb627ce58f8ad2623d8847dbfcecb8df034ac46131", "audio/wav"),
        entry("general-audio-01-3", "general-audio-01", "general", "综合听课 第3课", ExperienceMediaType.Audio, 460, 8044L, "dd9165ab3909873fc83f23fb627ce58f8ad2623d8847dbfcecb8df034ac46131", "audio/wav"),
        entry("general-video-01-1", "general-video-01", "general", "综合看课 第1课", ExperienceMediaType.Video, 400, 1060L, "2a82f94c074f90bc9c4a7eb3c058bea140975997c4b2bd09215c26bc1e4b7b9c", "video/mp4"),
        entry("general-video-01-2", "general-video-01", "general", "综合看课 第2课", ExperienceMediaType.Video, 460, 1060L, "2a82f94c074f90bc9c4a7eb3c058bea140975997c4b2bd09215c26bc1e4b7b9c", "video/mp4"),
        entry("general-video-01-3", "general-video-01", "general", "综合看课 第3课", ExperienceMediaType.Video, 520, 1060L, "2a82f94c074f90bc9c4a7eb3c058bea140975997c4b2bd09215c26bc1e4b7b9c", "video/mp4"),
    )

    /**
     * This must stay below entries: object properties initialise in declaration order, so placed
     * above it would read entries before it exists. associateBy keeps the last entry for a
     * repeated slug, which would hide the earlier one, and an unknown slug looks up as null.
     */
    val bySlug: Map<String, RemoteMediaEntry> = entries.associateBy { it.slug }

    /**
     * The file extension follows mediaType alone, not mimeType: Audio gives wav and any other type
     * gives mp4. Tracing math-video-01-2 with subject math and series math-video-01 gives the key
     * courses/math/math-video-01/math-video-01-2.mp4. An audio slug such as english-audio-01-3
     * gives courses/english/english-audio-01/english-audio-01-3.wav. The other parameters are
     * copied into the entry unchanged.
     */
    private fun entry(
        slug: String,
        seriesSlug: String,
        subjectSlug: String,
        title: String,
        mediaType: ExperienceMediaType,
        durationSeconds: Int,
        bytes: Long,
        sha256: String,
        mimeType: String,
    ) = RemoteMediaEntry(
        slug = slug,
        seriesSlug = seriesSlug,
        subjectSlug = subjectSlug,
        title = title,
        mediaType = mediaType,
        durationSeconds = durationSeconds,
        bytes = bytes,
        sha256 = sha256,
        mimeType = mimeType,
        objectKey = "courses/$subjectSlug/$seriesSlug/$slug." + if (mediaType == ExperienceMediaType.Audio) "wav" else "mp4",
    )
}
