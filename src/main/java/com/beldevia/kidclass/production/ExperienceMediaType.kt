/*
 * Lists the two media kinds, each paired with its wire string.
 */
package com.beldevia.kidclass.production

enum class ExperienceMediaType(val wireValue: String) {
    Audio("audio_only"),
    Video("video_only"),
}
