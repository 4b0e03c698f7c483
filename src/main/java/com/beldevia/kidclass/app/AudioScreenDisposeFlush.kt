package com.beldevia.kidclass.app

import androidx.compose.runtime.DisposableEffectResult
import com.beldevia.kidclass.production.PlaybackResumeMemory

/**
 * Writes out remembered resume positions when the effect is disposed.
 */
internal class AudioScreenDisposeFlush : DisposableEffectResult {
    override fun dispose() = PlaybackResumeMemory.flush()
}
