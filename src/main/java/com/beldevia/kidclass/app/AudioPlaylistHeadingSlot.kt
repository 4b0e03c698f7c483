package com.beldevia.kidclass.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope

/**
 * The item scope is ignored. Only group index 0 is drawn with first = true.
 */
internal class AudioPlaylistHeadingSlot(
    private val scale: ProtoScale,
    private val group: AudioPlaylistGroup,
    private val groupIndex: Int,
) : @Composable LazyItemScope.(composer: Composer, changed: Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) = AudioPlaylistHeading(scale = scale, group = group, first = groupIndex == 0)
}
