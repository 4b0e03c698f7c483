// Stands in for the Kuikly framework: puts a Kuikly DSL view into a Compose tree (here a Box that
// forwards taps to the view's click event).
package com.tencent.kuikly.compose.extension

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.BoxLayout
import com.tencent.kuikly.compose.Node
import com.tencent.kuikly.compose.foundation.clickable
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.core.views.ClickParams
import com.tencent.kuikly.core.views.DivView

@Composable
fun <T : DivView> MakeKuiklyComposeNode(
    factory: () -> T,
    modifier: Modifier,
    viewInit: T.() -> Unit = {},
    viewUpdate: (T) -> Unit = {},
) {
    val view = remember { factory().apply(viewInit) }
    viewUpdate(view)
    val click = view.viewEvent.clickHandler
    Node({ BoxLayout(it) }, if (click == null) modifier else modifier.clickable { click(ClickParams(0f, 0f)) })
}
