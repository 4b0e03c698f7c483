/*
 * Runs crash upload and cover caching through the real client code against the in-test server.
 * Each test signs in with its own number. Every server-side result is awaited or polled, because
 * the client works on background threads.
 */
package com.beldevia.kidclass.production

import android.app.Application
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Crash upload and the cover cache against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClientServicesTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun aRecordedErrorIsUploadedRedacted() {
        signIn("13800000501")
        CrashReporter.install(context)
        CrashReporter.record("error", IllegalStateException("boom for 13912345678"))
        // An outage keeps the batch (answered once the three HTTP threads are all free); a later flush sends it.
        server.backend.down = true
        CrashReporter.flush(force = true)
        // Each of the three tasks counts down and then waits until all three have done so. The
        // outer await therefore returns only once three workers are running these tasks at the
        // same time.
        CountDownLatch(3).also { latch -> repeat(3) { executeProductionWork { latch.countDown(); latch.await() } } }.await()
        server.backend.down = false
        CrashReporter.flush(force = true)
        // eventually polls until a value appears. lastOrNull picks the newest event whose message
        // starts with boom, which skips events left by other tests.
        val event = eventually { server.backend.clientEvents().lastOrNull { it.getString("message").startsWith("boom") } }
        assertEquals(
            listOf("error", "java.lang.IllegalStateException", "boom for <phone>"),
            listOf(event.getString("kind"), event.getString("exception_type"), event.getString("message")),
        )
    }

    @Test
    fun aPrefetchedCoverIsCachedFromTheServer() {
        val token = signIn("13800000502")
        CoverImageStore.install(context)
        val cover = success<CatalogHome> { ProductionApi.loadHome(token, it) }.series.first { it.slug == "general-video-01" }.cover
        assertEquals(true, await<Boolean> { CoverImageStore.prefetch(cover, it) })
        // The cached bytes must equal the server's cover file exactly, byte for byte.
        assertArrayEquals(server.catalog.coverFile(cover)!!.readBytes(), CoverImageStore.cachedFile(cover)!!.readBytes())
    }
}
