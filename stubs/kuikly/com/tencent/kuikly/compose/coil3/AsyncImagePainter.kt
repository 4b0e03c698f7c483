// Stands in for the Kuikly framework: image painters for URIs, loaded by the host's image adapter.
package com.tencent.kuikly.compose.coil3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.ui.graphics.painter.Painter

class AsyncImagePainter internal constructor(val model: Any?) : Painter() {
    override val source: String? get() = model?.toString()
}

@Composable
fun rememberAsyncImagePainter(model: Any?): AsyncImagePainter = remember(model) { AsyncImagePainter(model) }
