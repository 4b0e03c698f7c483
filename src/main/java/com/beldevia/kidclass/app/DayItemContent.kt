package com.beldevia.kidclass.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope

/** One row of the day wheel; tapping it selects that day. */
internal class DayItemContent(
    private val scale: ProtoScale,
    private val dayDelegate: MutableState<Int>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, i: Int, composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C965@38849L16,965@38803L62:ProfileScreen.kt#2igscs")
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
            ComposerKt.traceEventStart(-1802707105, changed2, -1, "com.beldevia.kidclass.app.BirthdayPicker.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ProfileScreen.kt:964)")
        }
        // Days are 1-based: index 0 is day 1, index 27 is day 28.
        val day = i + 1
        val tmpscale0 = scale
        val str = "$day\u65E5"
        // Day numbers are unique per row, so at most one row is marked selected.
        val z = day == dayDelegate.value
        composer.startReplaceGroup(-1633490746)
        ComposerKt.sourceInformation(composer, "CC(remember):ProfileScreen.kt#9igjgp")
        // The callback is rebuilt only when the day changes, so ChoiceRow's input stays stable.
        val changed3 = composer.changed(day)
        val tmpstate0 = dayDelegate
        var it = composer.rememberedValue()
        if (changed3 || it == Composer.Empty) {
            val newLambda = { tmpstate0.value = day }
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
