package com.beldevia.kidclass.app

import androidx.compose.runtime.DisposableEffectResult
import com.beldevia.kidclass.production.AudioPlaybackEngine

/**
 * Stops the shared playback engine when the effect leaves composition.
 */
internal class AudioScreenDisposeStop : DisposableEffectResult {
    override fun dispose() = AudioPlaybackEngine.stop()
}
