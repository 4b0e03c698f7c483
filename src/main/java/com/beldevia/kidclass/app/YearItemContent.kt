package com.beldevia.kidclass.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope

/** One row of the year wheel; tapping it selects that year. */
internal class YearItemContent(
    private val scale: ProtoScale,
    private val yearDelegate: MutableState<Int>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, i: Int, composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C949@37973L17,949@37926L64:ProfileScreen.kt#2igscs")
        // Bits 16 and 32 of changed mark the index as unchanged or changed; if the caller left
        // both unset, composer.changed(i) decides which one to set.
        val changed2 = if (changed and 48 != 0) {
            changed
        } else {
            changed or if (composer.changed(i)) 32 else 16
        }
        // The row is skipped only when the index is reported unchanged and the composer allows
        // skipping.
        if ((changed2 and 145 != 144 || !composer.skipping) != true) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(107692775, changed2, -1, "com.beldevia.kidclass.app.BirthdayPicker.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ProfileScreen.kt:948)")
        }
        // Rows map onto years in order: index 0 is BIRTH_YEARS.first, index 3 is BIRTH_YEARS.first
        // + 3.
        val year = BIRTH_YEARS.first + i
        val tmpscale0 = scale
        val str = "$year\u5E74"
        // Years are unique per row, so at most one row matches the shared state and is marked
        // selected.
        val z = year == yearDelegate.value
        composer.startReplaceGroup(-1633490746)
        ComposerKt.sourceInformation(composer, "CC(remember):ProfileScreen.kt#9igjgp")
        // The tap callback is rebuilt only when this row's year changes, so ChoiceRow gets the
        // same lambda on plain recompositions.
        val changed3 = composer.changed(year)
        val tmpstate0 = yearDelegate
        var it = composer.rememberedValue()
        if (changed3 || it == Composer.Empty) {
            val newLambda = { tmpstate0.value = year }
            composer.updateRememberedValue(newLambda)
            it = newLambda
        }
        composer.endReplaceGroup()
        ChoiceRow(tmpscale0, str, z, false, it as Function0<Unit>, composer, 0, 8)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
