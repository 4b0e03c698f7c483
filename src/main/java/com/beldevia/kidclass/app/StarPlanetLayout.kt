package com.beldevia.kidclass.app

private val THREE_CHARACTER_TAILS = setOf("制作中", "磨耳朵", "小剧场")

// Splits a title into two balanced lines when it does not fit on one line of the box.
fun balancedDisplayTitle(
    title: String,
    boxDp: Float,
    fontSp: Float,
    alwaysTwoLines: Boolean = false,
): String {
    // Titles that already contain a space or line break are returned unchanged.
    if (fontSp <= 0f || boxDp <= 0f || title.any { it == ' ' || it == '\n' }) return title
    // Each character is taken as about fontSp wide. For example, a 100dp box with 18sp text fits 5
    // characters.
    val unitsPerLine = (boxDp / fontSp).toInt()
    if (unitsPerLine < 1) return title
    if (title.length <= unitsPerLine && !(alwaysTwoLines && title.length >= 4)) return title
    // Five-character titles ending in a known three-character tail keep that tail together.
    val firstBreak =
        if (title.length == 5 && unitsPerLine >= 3 && title.takeLast(3) in THREE_CHARACTER_TAILS) {
            2
        } else {
            // A 7-character title with 5 per line breaks after min(4, 5) = 4, giving 4 characters
            // then 3.
            minOf((title.length + 1) / 2, unitsPerLine)
        }
    if (firstBreak >= title.length) return title
    return buildString {
        append(title, 0, firstBreak)
        append('\n')
        append(title, firstBreak, title.length)
    }
}
