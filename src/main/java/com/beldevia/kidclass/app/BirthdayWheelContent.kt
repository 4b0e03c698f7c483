package com.beldevia.kidclass.app

import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import com.tencent.kuikly.compose.KuiklyApplier
import com.tencent.kuikly.compose.extension.KuiklyTypeUtilKt
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.RowKt
import com.tencent.kuikly.compose.foundation.layout.RowScope
import com.tencent.kuikly.compose.foundation.layout.RowScopeInstance
import com.tencent.kuikly.compose.foundation.layout.fillMaxHeight
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.lazy.LazyDslKt
import com.tencent.kuikly.compose.foundation.lazy.LazyListScope
import com.tencent.kuikly.compose.foundation.lazy.LazyListStateKt
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.ComposedModifierKt
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.node.ComposeUiNode

/** Row of three wheels (year, month, day) shown inside the birthday picker frame. */
internal class BirthdayWheelContent(
    private val scale: ProtoScale,
    private val maxDay: Int,
    private val yearDelegate: MutableState<Int>,
    private val monthDelegate: MutableState<Int>,
    private val dayDelegate: MutableState<Int>,
) : Function3<BoxScope, Composer, Int, Unit> {
    override fun invoke(boxScope: BoxScope, composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C928@36585L2385:ProfileScreen.kt#2igscs")
        // All three wheels are skipped together when nothing is reported changed and the composer
        // allows skipping.
        if ((changed and 17 != 16 || !composer.skipping) == true) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1805397017, changed, -1, "com.beldevia.kidclass.app.BirthdayPicker.<anonymous>.<anonymous> (ProfileScreen.kt:928)")
            }
            val tmpscale0 = scale
            val tmpmaxDay0 = maxDay
            val tmpyearDelegate0 = yearDelegate
            val tmpmonthDelegate0 = monthDelegate
            val tmpdayDelegate0 = dayDelegate
            val verticalPicker = Modifier.fillMaxSize()
            composer.startReplaceGroup(-493267119)
            ComposerKt.sourceInformation(composer, "CC(Row)P(2,1,3)98@5109L58,99@5172L130:Row.kt#sqptna")
            val rowModel = RowKt.rowMeasurePolicy(Arrangement.Start, Alignment.Top, composer, 0)
            composer.startReplaceGroup(438690259)
            ComposerKt.sourceInformation(composer, "CC(Layout)P(!1,2)82@3598L23,86@3804L429:Layout.kt#fzjrdj")
            var compoundKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val localMap = composer.currentCompositionLocalMap
            val materialized = ComposedModifierKt.materializeModifier(composer, verticalPicker)
            val wrapper = KuiklyTypeUtilKt.shouldWrapShadowView(materialized)
            val composeNode = ComposeUiNode.ShadowLayoutConstructor.invoke(wrapper)
            ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
            // This row node can only be built by a KuiklyApplier; with any other applier the call
            // below fails instead of composing.
            if (composer.applier is KuiklyApplier) {
                composer.startReusableNode()
                // A node is created only on first insertion; on later passes the existing node is
                // reused and only its properties are updated.
                if (composer.inserting) {
                    composer.createNode(composeNode)
                } else {
                    composer.useNode()
                }
                val nodeComposer = Updater.`constructor-impl`(composer)
                val rowModel2 = ComposeUiNode.SetMeasurePolicy
                Updater.`set-impl`(nodeComposer, rowModel, rowModel2)
                val localMap2 = ComposeUiNode.SetResolvedCompositionLocals
                Updater.`set-impl`(nodeComposer, localMap, localMap2)
                val keyHashSetter = ComposeUiNode.SetCompositeKeyHash
                // The key hash is pushed to the node only when inserting or when it differs from
                // the remembered one, which avoids redundant node updates.
                if (nodeComposer.inserting || nodeComposer.rememberedValue() != compoundKeyHash) {
                    nodeComposer.updateRememberedValue(compoundKeyHash)
                    nodeComposer.apply(compoundKeyHash, keyHashSetter)
                }
                val materialized2 = ComposeUiNode.SetModifier
                Updater.`set-impl`(nodeComposer, materialized, materialized2)
                ComposerKt.sourceInformationMarkerStart(composer, -763402897, "C100@5217L9:Row.kt#sqptna")
                val rowModel3: RowScope = RowScopeInstance
                ComposerKt.sourceInformationMarkerStart(composer, 639292862, "C936@37154L136,939@37324L121,942@37477L119,945@37693L389,945@37613L469,953@38178L344,953@38099L423,961@38616L340,961@38539L417:ProfileScreen.kt#2igscs")
                // Each wheel starts scrolled to the currently selected value.
                val selectedYearIndex = tmpyearDelegate0.value - BIRTH_YEARS.first
                // The start index is negative when the stored value lies below the range (for
                // example 0 before a date is set), so it is clamped to the top. Positions count
                // from the start of the list, which begins with the lead margin. The start index
                // is read only when the list state is first remembered; later changes to the
                // selection do not scroll the wheel.
                val yearListState = LazyListStateKt.rememberLazyListState(selectedYearIndex.coerceAtLeast(0), 0, composer, 0b000000, 0b000010)
                val selectedMonthIndex = tmpmonthDelegate0.value - 1
                val monthListState = LazyListStateKt.rememberLazyListState(selectedMonthIndex.coerceAtLeast(0), 0, composer, 0b000000, 0b000010)
                val selectedDayIndex = tmpdayDelegate0.value - 1
                val dayListState = LazyListStateKt.rememberLazyListState(selectedDayIndex.coerceAtLeast(0), 0, composer, 0b000000, 0b000010)
                // The weights split the row width 1.2 : 1.0 : 1.0, giving the year wheel 1.2 / 3.2
                // = 37.5% and the month and day wheels 31.25% each.
                val yearWeight = with(rowModel3) { Modifier.weight(1.2f) }
                val yearModifier = yearWeight.fillMaxHeight()
                composer.startReplaceGroup(-1633490746)
                ComposerKt.sourceInformation(composer, "CC(remember):ProfileScreen.kt#9igjgp")
                // The year list content depends only on scale, because the year range is fixed;
                // the selected year is read inside each row, so selecting a year does not rebuild
                // the list.
                val changed2 = composer.changed(scale)
                val it = composer.rememberedValue()
                val yearContent: Any?
                if (changed2 || it == Composer.Empty) {
                    // Each item key is the year value itself, so keys stay unique and stable. The
                    // margins use string keys, so they cannot collide with the integer item keys.
                    val newLambda = { value: LazyListScope ->
                        wheelMargin(value, tmpscale0, "year-lead")
                        value.items(BIRTH_YEARS.count(), { i: Int -> BIRTH_YEARS.first + i }, itemContent = ComposableLambdaKt.composableLambdaInstance(107692775, true, YearItemContent(tmpscale0, tmpyearDelegate0)))
                        wheelMargin(value, tmpscale0, "year-tail")
                    }
                    composer.updateRememberedValue(newLambda as Function1<*, *>)
                    yearContent = newLambda
                } else {
                    yearContent = it
                }
                composer.endReplaceGroup()
                LazyDslKt.LazyColumn(yearModifier, yearListState, null, null, null, 0, false, yearContent as Function1<LazyListScope, Unit>, composer, 0, 124)
                val monthWeight = with(rowModel3) { Modifier.weight(1.0f) }
                val monthModifier = monthWeight.fillMaxHeight()
                composer.startReplaceGroup(-1633490746)
                ComposerKt.sourceInformation(composer, "CC(remember):ProfileScreen.kt#9igjgp")
                // The month list is always 12 rows, so only a change of scale rebuilds it.
                val changed3 = composer.changed(tmpscale0)
                val it2 = composer.rememberedValue()
                val monthContent: Any?
                if (changed3 || it2 == Composer.Empty) {
                    val newLambda2 = { value: LazyListScope ->
                        wheelMargin(value, tmpscale0, "month-lead")
                        value.items(12, { i: Int -> i + 1 }, itemContent = ComposableLambdaKt.composableLambdaInstance(-383383074, true, MonthItemContent(tmpscale0, tmpmonthDelegate0)))
                        wheelMargin(value, tmpscale0, "month-tail")
                    }
                    composer.updateRememberedValue(newLambda2 as Function1<*, *>)
                    monthContent = newLambda2
                } else {
                    monthContent = it2
                }
                composer.endReplaceGroup()
                LazyDslKt.LazyColumn(monthModifier, monthListState, null, null, null, 0, false, monthContent as Function1<LazyListScope, Unit>, composer, 0, 124)
                val dayWeight = with(rowModel3) { Modifier.weight(1.0f) }
                val dayModifier = dayWeight.fillMaxHeight()
                composer.startReplaceGroup(-1746271574)
                ComposerKt.sourceInformation(composer, "CC(remember):ProfileScreen.kt#9igjgp")
                val changed4 = composer.changed(tmpscale0)
                // The day list is also keyed on maxDay, so a change in month length rebuilds it,
                // for example from 31 rows to 28. A plain day selection does not.
                val changed5 = changed4 or composer.changed(tmpmaxDay0)
                val it3 = composer.rememberedValue()
                val dayContent: Any?
                if (changed5 || it3 == Composer.Empty) {
                    val newLambda3 = { value: LazyListScope -> fillDays(tmpscale0, tmpmaxDay0, tmpdayDelegate0, value) }
                    composer.updateRememberedValue(newLambda3 as Function1<*, *>)
                    dayContent = newLambda3
                } else {
                    dayContent = it3
                }
                composer.endReplaceGroup()
                LazyDslKt.LazyColumn(dayModifier, dayListState, null, null, null, 0, false, dayContent as Function1<LazyListScope, Unit>, composer, 0, 124)
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                // Both source markers must be closed before endNode, so that the node's group
                // nesting matches the order in which it was opened.
                composer.endNode()
            } else {
                ComposablesKt.invalidApplier()
            }
            ComposerKt.sourceInformationMarkerEnd(composer)
            // These two calls close the Layout group and the Row group, in the reverse order from
            // how they were started.
            composer.endReplaceGroup()
            composer.endReplaceGroup()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

    /** Fills the day wheel with the days 1..maxDay between its margins. */
    private fun fillDays(scale: ProtoScale, maxDay: Int, dayDelegate: MutableState<Int>, lazyColumn: LazyListScope) {
        wheelMargin(lazyColumn, scale, "day-lead")
        // With maxDay 0 the wheel shows only its two margins. The item keys are the day numbers
        // 1..maxDay.
        lazyColumn.items(maxDay, { i: Int -> i + 1 }, itemContent = ComposableLambdaKt.composableLambdaInstance(-1802707105, true, DayItemContent(scale, dayDelegate)))
        wheelMargin(lazyColumn, scale, "day-tail")
    }
}
