/*
 * Holds the app's visual constants: one font family, the display order of subject slugs, fixed
 * colors and a palette table for each subject. Slug lookups go through forSubject, which throws on
 * an unknown slug, or forSubjectOrNull, which returns null instead. Both read the same private
 * map, whose five keys match subjectOrder.
 */
package com.beldevia.kidclass.app

import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.text.font.FontFamily
import com.tencent.kuikly.compose.ui.text.font.FontStyle
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.text.font.KuiklyFont

object StarPlanetTheme {
    /**
     * Text at FontWeight.Bold resolves to jiangcheng_700, and text at Normal resolves to
     * jiangcheng_400.
     */
    val fontFamily: FontFamily = FontFamily(
        KuiklyFont("jiangcheng_400", FontWeight.Normal, FontStyle.Normal),
        KuiklyFont("jiangcheng_700", FontWeight.Bold, FontStyle.Normal),
    )

    /**
     * These are the same five slugs as the PALETTES keys, so calling forSubject for each entry
     * here never throws.
     */
    val subjectOrder = listOf("chinese", "math", "english", "science", "general")

    // App-wide surfaces and ink.
    val canvas = Color(0xFFF8FAFD)
    val surface = Color(0xFFFFFFFF)
    val ink = Color(0xFF343434)
    val inkSoft = Color(0xFF393C4A)
    val muted = Color(0xFF9A9AA5)

    // Daily-task card.
    val tasks = Color(0xFFFFD63E)
    val tasksDeep = Color(0xFFF5B72B)

    // Panel fill and rim.
    val panelFill = Color(0xFFFFF6C1)
    val panelRim = Color(0xFFFFAB33)

    val fieldRim = Color(0xFFFF8533)
    val page = Color(0xFFFFFEFA)
    val muteFill = Color(0xFFE9E9E9)
    val tvAccent = Color(0xFF89E9FF)
    val playingAccent = Color(0xFFFFF000)

    /**
     * Uses getValue, so an unknown slug such as "art" throws NoSuchElementException;
     * forSubjectOrNull returns null for the same input.
     */
    fun forSubject(slug: String): SubjectPalette = PALETTES.getValue(slug)
    fun forSubjectOrNull(slug: String): SubjectPalette? = PALETTES[slug]

    /**
     * Each entry passes SubjectPalette the slug again, a Chinese display name and nine colors, and
     * each map key repeats the slug given as the first argument.
     */
    private val PALETTES = mapOf(
        "chinese" to SubjectPalette("chinese", "语文",
            Color(0xFFE85152), Color(0xFFFF6466), Color(0xFFFF7678), Color(0xFFFA6C35),
            Color(0xFFFF8533), Color(0xFFFEA661), Color(0xFFFEDBA4), Color(0xFFFF5A5C), Color(0xFFFE9642)),
        "math" to SubjectPalette("math", "数学",
            Color(0xFFFF7E32), Color(0xFFFFB924), Color(0xFFFFCB4B), Color(0xFFFF7E32), Color(0xFFFFA732),
            Color(0xFFFFC84F), Color(0xFFFFE19A), Color(0xFFFF7E32), Color(0xFFFFB924)),
        "english" to SubjectPalette("english", "英语",
            Color(0xFF9B43DE), Color(0xFFB35DF3), Color(0xFFC77CFF), Color(0xFF9B43DE), Color(0xFFB35DF3),
            Color(0xFFC079F7), Color(0xFFD8A3FF), Color(0xFFB35DF3), Color(0xFFFE69A5)),
        "science" to SubjectPalette("science", "科学",
            Color(0xFF4952F9), Color(0xFF5676FF), Color(0xFF748EFF), Color(0xFF4952F9), Color(0xFF5676FF),
            Color(0xFF607EFF), Color(0xFF8299FF), Color(0xFF5676FF), Color(0xFF6DC8FF)),
        "general" to SubjectPalette("general", "通识",
            Color(0xFF2CAE37), Color(0xFF4DC85A), Color(0xFF6CD277), Color(0xFF2CAE37), Color(0xFF4DC85A),
            Color(0xFF6BD176), Color(0xFF98DFA0), Color(0xFF4DC85A), Color(0xFF73EA5C)),
    )
}
