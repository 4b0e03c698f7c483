/*
 * Builds a CrashRecord from a throwable, cleaning every text field before storage. Each string is
 * first passed through redactClientText, which masks bearer tokens and phone-like numbers. It then
 * goes either through singleLine, which flattens it to one bounded line, or through trimStack,
 * which keeps line breaks but bounds the total length.
 */
package com.beldevia.kidclass.production

private val bearerPattern = Regex("""Bearer\s+[A-Za-z0-9._~+/=-]{8,}""")
private val phonePattern = Regex("""(?<![0-9])\+?(?:86)?1[3-9][0-9]{9}(?![0-9])""")
private val controlPattern = Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F\\u007F]")
private val whitespacePattern = Regex("\\s+")

internal fun buildCrashRecord(
    eventId: String,
    kind: String,
    throwable: Throwable,
    screen: String?,
    nowEpochMillis: Long,
): CrashRecord {
    // Falls back to the simple name and then to "Throwable", and again to "Throwable" if cleaning
    // leaves nothing.
    val exceptionClass = singleLine(throwable::class.qualifiedName ?: throwable::class.simpleName ?: "Throwable", CrashLimits.EXCEPTION_TYPE).ifEmpty { "Throwable" }
    return CrashRecord(
        eventId = eventId,
        kind = kind,
        occurredAtEpochMillis = nowEpochMillis,
        screen = screen?.let { singleLine(it, CrashLimits.SCREEN) }?.takeIf(String::isNotEmpty),
        exceptionType = exceptionClass,
        message = singleLine(throwable.message, CrashLimits.MESSAGE),
        stackExcerpt = trimStack(throwable.stackTraceToString()).ifEmpty { exceptionClass },
    )
}

internal fun redactClientText(text: String): String =
    text.replace(bearerPattern, "Bearer <redacted>")
        .replace(phonePattern, "<phone>")

/**
 * For example, "a\n\tb  " becomes "a b"; the final trimEnd drops a space left where take cut the
 * text.
 */
internal fun singleLine(text: String?, limit: Int): String =
    redactClientText(text.orEmpty())
        .replace(controlPattern, "")
        .replace(whitespacePattern, " ")
        .trim()
        .take(limit)
        .trimEnd()

internal fun trimStack(stack: String): String {
    var lines = redactClientText(stack.replace("\r\n", "\n").replace('\r', '\n'))
        .split("\n")
        .map { controlPattern.replace(it.replace("\t", "    "), "").trimEnd() }
        .dropWhile(String::isBlank)
        .dropLastWhile(String::isBlank)
    var value = lines.joinToString("\n")
    if (value.length > CrashLimits.STACK) {
        // Prefer cutting at a line break when one lies past the midpoint.
        val cut = value.lastIndexOf('\n', 3_999).takeIf { it > 2_000 } ?: CrashLimits.STACK
        value = value.substring(0, cut).trimEnd()
    }
    return value
}
