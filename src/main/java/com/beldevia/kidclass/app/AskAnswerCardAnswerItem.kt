/*
 * Builds a lazy-list item lambda that shows one answer string as start-aligned, ink-colored text.
 */
package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.text.style.TextAlign

/**
 * The size is 46 design pixels scaled, and it is never smaller than 11sp.
 */
internal fun askAnswerCardAnswerItem(
    answer: String,
    scale: ProtoScale,
): @Composable LazyItemScope.() -> Unit = {
    Text(
        text = answer,
        color = StarPlanetTheme.ink,
        fontSize = scale.text(46, 11),
        textAlign = TextAlign.Start,
    )
}
