package com.beldevia.kidclass.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope

/** One row of the month wheel; tapping it selects that month. */
internal class MonthItemContent(
    private val scale: ProtoScale,
    private val monthDelegate: MutableState<Int>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, i: Int, composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C957@38411L18,957@38363L66:ProfileScreen.kt#2igscs")
        // Bits 16 and 32 of changed mark the index as unchanged or changed; if both are unset,
        // composer.changed(i) decides.
        val changed2 = if (changed and 48 != 0) {
            changed
        } else {
            changed or if (composer.changed(i)) 32 else 16
        }
        // The row is skipped only when the index is unchanged and the composer allows skipping.
        if ((changed2 and 145 != 144 || !composer.skipping) != true) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-383383074, changed2, -1, "com.beldevia.kidclass.app.BirthdayPicker.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ProfileScreen.kt:956)")
        }
        // Months are 1-based: index 0 is month 1, index 11 is month 12.
        val month = i + 1
        val tmpscale0 = scale
        val str = "$month\u6708"
        // Month numbers are unique per row, so at most one row is marked selected.
        val z = month == monthDelegate.value
        composer.startReplaceGroup(-1633490746)
        ComposerKt.sourceInformation(composer, "CC(remember):ProfileScreen.kt#9igjgp")
        // The callback is rebuilt only when the month changes, which keeps ChoiceRow's input
        // stable across recompositions.
        val changed3 = composer.changed(month)
        val tmpstate0 = monthDelegate
        var it = composer.rememberedValue()
        if (changed3 || it == Composer.Empty) {
            val newLambda = { tmpstate0.value = month }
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
