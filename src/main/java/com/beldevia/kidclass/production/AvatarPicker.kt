package com.beldevia.kidclass.production

/**
 * Process-wide photo-picker bridge. Until a launcher is installed, [pick]
 * reports `false` to the callback.
 */
object AvatarPicker {
    private var launch: (((Boolean) -> Unit) -> Unit) = { onResult -> onResult(false) }

    /**
     * Each install replaces the previous launcher; the last one installed wins.
     */
    fun install(launcher: (((Boolean) -> Unit) -> Unit)) { launch = launcher }

    fun pick(onPicked: (Boolean) -> Unit) = launch(onPicked)
}
