package com.beldevia.kidclass.app

/**
 * Binds one playlist index so a row can take a no-argument click.
 */
internal class AudioPlaylistSelectAction(
    private val onSelect: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onSelect(index)
}
