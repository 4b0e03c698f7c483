/*
 * Sends the renderer's debug and error lines to android.util.Log after sanitizeLogMessage rewrites
 * them. The sanitizer finds keys such as token or password followed by ':' or '=', keeps each key
 * and separator, and replaces the value with <redacted>. A quoted value is replaced up to its
 * closing quote; an unquoted one up to the next delimiter character.
 */
package com.beldevia.kidclass.kuikly.adapter

import android.util.Log
import com.tencent.kuikly.core.render.android.adapter.IKRLogAdapter

/**
 * Writes the renderer's log lines to android.util.Log with secrets redacted.
 */
object BeldeviaLogAdapter : IKRLogAdapter {
    override fun d(tag: String, msg: String) {
        Log.d(tag, sanitizeLogMessage(msg))
    }

    override fun e(tag: String, msg: String) {
        Log.e(tag, sanitizeLogMessage(msg))
    }
}

/**
 * The lookbehind skips keys inside longer names such as my_token, and \1 requires an opening quote
 * around the key to be repeated after it.
 */
private val secretKeyPrefixPattern = Regex(
    """(?i)(?<![A-Za-z0-9_-])(["']?)(authorization|token|password|access[_-]?token|refresh[_-]?token)\1(\s*[:=]\s*)""",
)

internal fun sanitizeLogMessage(message: String): String {
    val sanitized = StringBuilder(message.length)
    var cursor = 0
    while (cursor < message.length) {
        val match = secretKeyPrefixPattern.find(message, startIndex = cursor)
            ?: run {
                sanitized.append(message, cursor, message.length)
                return sanitized.toString()
            }
        sanitized.append(message, cursor, match.range.first)
        sanitized.append(match.value)

        val valueStart = match.range.last + 1
        // A separator at the very end, as in "token=", still gets the marker.
        if (valueStart >= message.length) {
            sanitized.append("<redacted>")
            return sanitized.toString()
        }
        when (val delimiter = message[valueStart]) {
            '"', '\'' -> {
                sanitized.append(delimiter)
                val valueEnd = findClosingQuote(message, valueStart, delimiter)
                sanitized.append("<redacted>")
                // Without a valid closing quote, nothing after the opening quote is copied.
                if (valueEnd == null) return sanitized.toString()
                sanitized.append(delimiter)
                cursor = valueEnd + 1
            }
            else -> {
                // "Authorization: Bearer abc\nx" becomes "Authorization: <redacted>\nx", because
                // spaces don't end an unquoted value and the delimiter is kept.
                cursor = findUnquotedValueEnd(message, valueStart)
                sanitized.append("<redacted>")
            }
        }
    }
    return sanitized.toString()
}

private fun findClosingQuote(message: String, valueStart: Int, quote: Char): Int? {
    var index = valueStart + 1
    while (index < message.length) {
        when {
            // A backslash skips the next character, so in "p\"w" the inner quote doesn't close the
            // value.
            message[index] == '\\' -> index += if (index + 1 < message.length) 2 else 1
            message[index] == quote -> {
                // The first unescaped quote decides: it closes the value only if spaces or tabs,
                // then the end or a delimiter, follow; otherwise the result is null.
                return index.takeIf { hasValidClosingQuoteBoundary(message, index + 1) }
            }
            else -> index += 1
        }
    }
    return null
}

private fun hasValidClosingQuoteBoundary(message: String, boundaryStart: Int): Boolean {
    var index = boundaryStart
    while (index < message.length && (message[index] == ' ' || message[index] == '\t')) index += 1
    return index >= message.length || isClosingQuoteBoundary(message[index])
}

private fun findUnquotedValueEnd(message: String, valueStart: Int): Int {
    var index = valueStart
    while (index < message.length && !isSecretValueDelimiter(message[index])) index += 1
    return index
}

private fun isClosingQuoteBoundary(character: Char): Boolean =
    character == '\n' ||
        character == '\r' ||
        character == '&' ||
        character == ',' ||
        character == ';' ||
        character == ']' ||
        character == '}'

private fun isSecretValueDelimiter(character: Char): Boolean =
    character == '\n' || character == '\r' || character == '&' || character == ',' || character == ';' ||
        character == ']' || character == '}'
