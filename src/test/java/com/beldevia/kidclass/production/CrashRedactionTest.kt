/*
 * Checks redactClientText on its own and inside buildCrashRecord. Phone numbers and bearer tokens
 * are replaced with markers. Whitespace and control characters are folded into single spaces. The
 * message, screen and stack excerpt are each capped at a set length.
 */
package com.beldevia.kidclass.production

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CrashRedactionTest {
    @Test
    fun bearerTokensAndMainlandPhonesAreRedacted() {
        // A bare eleven-digit mobile number, one with +86 and one with 86 in front are all
        // redacted. The bearer value is replaced whole even though it contains dots, tildes,
        // hyphens and underscores.
        assertEquals(
            "auth Bearer <redacted> for <phone>, <phone> and <phone>",
            redactClientText("auth Bearer eyJhbGciOi.J9-x_y~ for 13812345678, +8613912345678 and 8615012345678"),
        )
        // Longer digit runs, non-mobile prefixes and short bearer values are not phone numbers or tokens.
        val untouched = "order 138123456789, 12812345678, Bearer abc"
        assertEquals(untouched, redactClientText(untouched))
    }

    @Test
    fun crashRecordIsSingleLinedCappedAndRedacted() {
        val error = IllegalStateException("login failed\n\tphone 13812345678\u0007 token Bearer abcdefgh12345")
        val record = buildCrashRecord(uuid(1), "crash", error, "  profile\nscreen ", 1_000L)
        assertEquals("java.lang.IllegalStateException", record.exceptionType)
        // The newline and tab in the message collapse into one space, and the bell character next
        // to a space leaves a single space as well. The bearer value is redacted while the word
        // Bearer stays.
        assertEquals("login failed phone <phone> token Bearer <redacted>", record.message)
        // The screen text is trimmed at both ends, and its inner newline becomes a space.
        assertEquals("profile screen", record.screen)
        assertTrue(record.stackExcerpt.startsWith("java.lang.IllegalStateException: login failed"))
        assertFalse(record.stackExcerpt.contains("13812345678") || record.stackExcerpt.contains("abcdefgh12345"))
        assertFalse(record.stackExcerpt.contains('\t') || record.stackExcerpt.contains('\u0007'))

        val long = RuntimeException("x".repeat(600)).apply {
            stackTrace = Array(400) { StackTraceElement("com.example.Frame$it", "call", "Frame.kt", it) }
        }
        // The 600-character message is cut to 512, and a screen of only blanks becomes null. Four
        // hundred frames exceed 4000 characters, so the excerpt is cut at a line boundary.
        val capped = buildCrashRecord(uuid(2), "error", long, " \n ", 2_000L)
        assertEquals(512, capped.message.length)
        assertNull(capped.screen)
        assertTrue(capped.stackExcerpt.length <= 4_000)
        // Cut at a line break, so the excerpt ends with a whole frame.
        assertTrue(capped.stackExcerpt.endsWith(")"))

        val anonymous = buildCrashRecord(uuid(3), "error", object : RuntimeException() {}, "x".repeat(80), 3_000L)
        // An anonymous subclass has no simple name, so the type falls back to Throwable. A null
        // message becomes the empty string, and an 80-character screen is cut to 64.
        assertEquals("Throwable", anonymous.exceptionType)
        assertEquals("", anonymous.message)
        assertEquals(64, anonymous.screen?.length)
    }
}
