package com.beldevia.kidclass.production

import android.app.Application
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Catalog, redeem codes, entitlements and playback against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProductionCatalogTest {
    private fun redeem(token: String, code: String, key: String = newAiQuestionIdempotencyKey()) =
        await<ApiResult<RedeemReceipt>> { ProductionApi.redeem(token, RedeemCode(code, key), it) }

    @Test
    fun homeAndSeriesBindEveryEpisodeToTheRemoteManifest() {
        val token = signIn("13800000201")
        val home = success<CatalogHome> { ProductionApi.loadHome(token, it) }
        assertEquals(SUBJECT_SLUGS, home.subjects.map { it.slug })
        assertEquals(RemoteMediaManifest.entries.map { it.seriesSlug }.distinct().sorted(), home.series.map { it.slug }.sorted())
        val series = success<SeriesDetail> { ProductionApi.loadSeries(token, "english-video-01", it) }
        val episodes = series.sections.flatMap { it.episodes }
        assertEquals(RemoteMediaManifest.entries.filter { it.seriesSlug == "english-video-01" }.map { it.slug }, episodes.map { it.slug })
        assertTrue(episodes.all { it.availability == CourseAvailability.Playable })
        assertEquals(EpisodeMediaSource.Remote(RemoteMediaManifest.bySlug.getValue("english-video-01-2").objectKey), episodes[1].route?.source)
        assertEquals(listOf(EpisodeAccessPolicy.FreePreview, EpisodeAccessPolicy.EntitlementRequired), episodes.map { it.accessPolicy }.distinct())
    }

    @Test
    fun aRedeemedCodeGrantsItsSeriesWhichThenPlay() {
        val token = signIn("13800000202")
        val locked = await<ApiResult<PlaybackAuthorization>> { ProductionApi.authorizePlayback(token, "math-video-01-3", it) }
        assertEquals(ApiResult.Failure(ApiFailureKind.InvalidResponse, "ENTITLEMENT_REQUIRED"), locked)

        val receipt = (redeem(token, "math-2k7q") as ApiResult.Success).value
        val entitled = success<List<Entitlement>> { ProductionApi.loadEntitlements(token, it) }
        assertEquals(receipt.entitlements, entitled)
        val seriesIds = listOf("math-audio-01", "math-video-01").map { slug -> success<SeriesDetail> { ProductionApi.loadSeries(token, slug, it) }.summary.id }
        assertEquals(seriesIds, entitled.filter { it.state == "active" }.map { it.seriesId })
        assertEquals("math-video-01-3", success<PlaybackAuthorization> { ProductionApi.authorizePlayback(token, "math-video-01-3", it) }.episodeSlug)
    }

    @Test
    fun unknownExpiredAndUsedCodesAndAReusedKeyAreRefused() {
        val token = signIn("13800000203")
        assertEquals(ApiResult.Failure(ApiFailureKind.InvalidResponse, "REDEEM_CODE_NOT_FOUND"), redeem(token, "ZZZZ-2222"))
        assertEquals(ApiResult.Failure(ApiFailureKind.InvalidResponse, "REDEEM_CODE_EXPIRED"), redeem(token, "EXPD-3QZW"))
        val key = newAiQuestionIdempotencyKey()
        assertTrue(redeem(token, "ENGL-5WXY", key) is ApiResult.Success)
        assertEquals(ApiResult.Failure(ApiFailureKind.InvalidResponse, "REDEEM_CODE_USED"), redeem(token, "ENGL-5WXY"))
        assertEquals(ApiResult.Failure(ApiFailureKind.Conflict, "IDEMPOTENCY_KEY_REUSED"), redeem(token, "SCNC-4HJB", key))
    }

    @Test
    fun redemptionHistoryPagesWithTheServersCursor() {
        val token = signIn("13800000204")
        listOf("ENGL-5WXY", "SCNC-4HJB", "GNRL-8DVF").forEach { assertTrue(redeem(token, it) is ApiResult.Success) }
        val first = success<RedemptionPage> { ProductionApi.loadRedemptions(token, null, it) }
        val second = success<RedemptionPage> { ProductionApi.loadRedemptions(token, first.nextCursor, it) }
        assertEquals(listOf("GNRL-****", "SCNC-****", "ENGL-****"), (first.items + second.items).map { it.maskedHint })
        assertEquals(listOf(true, false), listOf(first.hasMore, second.hasMore))
        assertEquals(listOf("英语听课", "英语看课"), second.items.single().targetTitles)
    }

    @Test
    fun playbackAuthorizationSignsAMediaUrlThatServesRanges() {
        val token = signIn("13800000205")
        val playback = success<PlaybackAuthorization> { ProductionApi.authorizePlayback(token, "science-video-01-1", it) }
        assertEquals(RemoteMediaManifest.bySlug.getValue("science-video-01-1").durationSeconds, playback.durationSeconds)
        val media = URL(playback.url).openConnection() as HttpsURLConnection
        media.setRequestProperty("Range", "bytes=4-7")
        assertEquals(206, media.responseCode)
        assertArrayEquals("ftyp".toByteArray(), media.inputStream.use { it.readBytes() })
        val forged = URL(playback.url.replace("expires=", "expires=1")).openConnection() as HttpsURLConnection
        assertEquals(403, forged.responseCode)
    }
}
