package com.beldevia.kidclass.app

internal class AudioPlaylistContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Always returns null, so every row shares one content type.
     */
    override fun invoke(index: Int): Any? {
        // No content type; the item is only read.
        items[index]
        return null
    }
}
