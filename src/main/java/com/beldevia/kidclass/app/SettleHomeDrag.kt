/*
 * Turns an accumulated horizontal drag into at most one subject switch, emitted as an event.
 */
package com.beldevia.kidclass.app

import androidx.compose.runtime.MutableState

/**
 * 拖动松手：依阈值在 [subjectSlugs] 中平移一档，并 [Event.SelectSubject] 切换学科。
 * [dragTotal] 用完即清零。
 */
suspend fun settleHomeDrag(
    dragTotal: MutableState<Float>,
    subjectSlugs: List<String>,
    state: ExperienceAppState,
    onEvent: (Event) -> Unit,
) {
    val drag = dragTotal.value
    // Cleared before any early return, so the next gesture always starts from zero.
    dragTotal.value = 0f
    val index = subjectSlugs.indexOf(state.selectedSubjectSlug)
    if (index < 0) {
        return
    }

    // 手指左滑（total < 0）→ 进入列表中更靠后的学科；右滑反之。
    val target = when {
        // Example: drag -120 at the last index 2 of three gives 3, clamped back to 2, so no event
        // fires.
        drag <= -90f -> index + 1
        drag >= 90f -> index - 1
        else -> index
    }.coerceIn(0, subjectSlugs.size - 1)
    if (target != index) {
        onEvent(Event.SelectSubject(subjectSlugs[target]))
    }
}
