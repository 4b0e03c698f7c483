// Stands in for the Kuikly framework: focus callbacks (reported by text fields).
package com.tencent.kuikly.compose.ui.focus

import com.tencent.kuikly.compose.ui.Modifier

interface FocusState {
    val isFocused: Boolean
}

internal class FocusChangedElement(val onFocusChanged: (FocusState) -> Unit) : Modifier.Element

fun Modifier.onFocusChanged(onFocusChanged: (FocusState) -> Unit): Modifier = then(FocusChangedElement(onFocusChanged))
