/*
 * Tests the app's local stores under Robolectric: a usage limit, a last subject, remembered
 * playback positions and a pending playback handed to the next launch. UsageLimitStore,
 * LastSubjectStore and ProductionPlaybackResumeApi are installed against the application context.
 * The resume memory and PendingPlaybackStore are given a SharedPreferences wrapper instead, so the
 * test can seed raw documents under the exact keys they read and inspect what they write back.
 * PlaybackResumeMemory keeps state between calls, so the test resets it before each attach to act
 * as a restart, and once more at the end.
 */
package com.beldevia.kidclass.production

import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// BeldeviaApplication is not in the build yet, so a plain Application stands for it.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalStoresTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Opens the named preferences file in private mode, the same file a store reads, so tests can
     * seed or inspect it directly.
     */
    private fun prefs(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun usageLimitKeepsOnlyTheOfferedChoices() {
        // Installing binds the store to the context and must come before any save or read.
        UsageLimitStore.install(context)
        UsageLimitStore.saveLimitMinutes(45)
        assertEquals(45, UsageLimitStore.limitMinutes())
        // 20 is not an offered choice, so the save is ignored and 45 survives; 0 is accepted just
        // after.
        UsageLimitStore.saveLimitMinutes(20)
        assertEquals(45, UsageLimitStore.limitMinutes())
        UsageLimitStore.saveLimitMinutes(0)
        assertEquals(0, UsageLimitStore.limitMinutes())
    }

    @Test
    fun lastSubjectKeepsOnlyKnownSubjects() {
        LastSubjectStore.install(context)
        LastSubjectStore.save("science")
        // An unknown slug is ignored rather than overwriting the last known subject.
        LastSubjectStore.save("art")
        assertEquals("science", LastSubjectStore.subjectSlug())
    }

    @Test
    fun resumePositionsPersistInStepsAndSurviveARestart() {
        val preferences = prefs("beldevia-playback-resume-v1")
        val slug = "math-audio-01-1" // 310 s
        // Seeds a versioned document: a header line, then one slug=millis entry per line, with one
        // unknown slug and one position under 3 s.
        preferences.edit().putString(
            "positions",
            "playback-resume/v1\nunknown-slug=9000\nmath-audio-01-2=2000\nmath-video-01-1=20000",
        ).commit()
        // Clears in-memory positions so the attach below loads only what the document holds.
        PlaybackResumeMemory.reset()
        PlaybackResumeMemory.attach(SharedPreferencesPlaybackResumeStore(preferences))
        // Unknown lessons and positions under 3 s are dropped on load; the rest is kept.
        assertEquals(20_000, PlaybackResumeMemory.recall("math-video-01-1"))
        assertEquals(0, PlaybackResumeMemory.recall("math-audio-01-2"))
        assertEquals(0, PlaybackResumeMemory.recall("unknown-slug"))

        // A new position is written at once, and the rewritten document omits the entries dropped
        // on load while keeping the surviving entry before the new one.
        PlaybackResumeMemory.remember(slug, 12_000, 310_000)
        assertEquals("playback-resume/v1\nmath-video-01-1=20000\nmath-audio-01-1=12000", preferences.getString("positions", null))
        // Within the same 5 s step nothing is written until a flush.
        PlaybackResumeMemory.remember(slug, 14_000, 310_000)
        // decode parses the stored text with a duration lookup; 12 000 and 14 000 both fall in the
        // third 5 s step, so the stored value is still 12 000.
        assertEquals(12_000, PlaybackResumeMemory.decode(preferences.getString("positions", null)) { 310_000 }[slug])
        PlaybackResumeMemory.flush()
        assertEquals(14_000, PlaybackResumeMemory.decode(preferences.getString("positions", null)) { 310_000 }[slug])
        // The last 5 s count as finished, so the position is cleared.
        PlaybackResumeMemory.remember(slug, 305_000, 310_000)
        assertEquals(0, PlaybackResumeMemory.recall(slug))
        // An existing entry is not overwritten, so 50 000 is ignored.
        PlaybackResumeMemory.rememberIfAbsent("math-video-01-1", 50_000, 370_000)
        assertEquals(20_000, PlaybackResumeMemory.recall("math-video-01-1"))

        // After a restart the stored document is read back.
        PlaybackResumeMemory.reset()
        PlaybackResumeMemory.attach(SharedPreferencesPlaybackResumeStore(preferences))
        assertEquals(20_000, PlaybackResumeMemory.recall("math-video-01-1"))
        // A malformed document is discarded as a whole.
        preferences.edit().putString("positions", "playback-resume/v1\nmath-video-01-1=20000\nbroken").commit()
        PlaybackResumeMemory.reset()
        PlaybackResumeMemory.attach(SharedPreferencesPlaybackResumeStore(preferences))
        assertEquals(0, PlaybackResumeMemory.recall("math-video-01-1"))
        // Leaves the shared memory empty so no positions carry into other tests.
        PlaybackResumeMemory.reset()
    }

    @Test
    fun pendingPlaybackIsHandedOutOnceAndOnlyWhenValid() {
        ProductionPlaybackResumeApi.install(context)
        // The save is accepted at 440 000 ms for this lesson.
        ProductionPlaybackResumeApi.save(PendingPlayback("english-video-01-2", 440_000))
        assertEquals(PendingPlayback("english-video-01-2", 440_000), ProductionPlaybackResumeApi.claim())
        assertNull(ProductionPlaybackResumeApi.claim())
        // One millisecond more than the accepted position is refused, as is a slug this episode
        // series does not have.
        assertThrows(IllegalArgumentException::class.java) { ProductionPlaybackResumeApi.save(PendingPlayback("english-video-01-2", 440_001)) }
        assertThrows(IllegalArgumentException::class.java) { ProductionPlaybackResumeApi.save(PendingPlayback("english-video-01-9", 0)) }

        val preferences = prefs("beldevia-production-pending-playback-v1")
        // Writes the active key, the temporary key, both or neither after clearing the file, then
        // claims through a fresh store.
        fun stored(active: String?, temporary: String?): PendingPlayback? {
            val editor = preferences.edit().clear()
            active?.let { editor.putString("pending", it) }
            temporary?.let { editor.putString("pending.tmp", it) }
            editor.commit()
            return PendingPlaybackStore(SharedPreferencesAdapter(preferences)).claim()
        }
        // position is Any so a quoted string can be injected; extra is spliced in before the
        // closing brace.
        fun doc(slug: String, position: Any, extra: String = "") =
            """{"schema":"pending-playback/v1","episode_slug":"$slug","position_millis":$position$extra}"""
        // A save interrupted after its first step is still found under the temporary key.
        assertEquals(PendingPlayback("math-audio-01-3", 1_000), stored(null, doc("math-audio-01-3", 1_000)))
        // When both keys are present the active one wins, so 2 000 is returned, not 1 000.
        assertEquals(PendingPlayback("math-audio-01-3", 2_000), stored(doc("math-audio-01-3", 2_000), doc("math-audio-01-3", 1_000)))
        // Each refused document shows a rule: the position must be a JSON number, no unknown key
        // may appear, 431 000 is too far for this lesson, and a repeated key is refused.
        assertNull(stored(doc("math-audio-01-3", "\"1000\""), null))
        assertNull(stored(doc("math-audio-01-3", 1_000, ",\"extra\":1"), null))
        assertNull(stored(doc("math-audio-01-3", 431_000), null))
        assertNull(stored(doc("math-audio-01-3", 1_000, ",\"position_millis\":2"), null))
        // The last claim refused its document yet left no key behind in the file.
        assertEquals(emptySet<String>(), preferences.all.keys)
    }
}
