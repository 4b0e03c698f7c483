package com.beldevia.kidclass.app

internal class AudioPlaylistItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Passes the item at index to key. The index must be inside items.
     */
    override fun invoke(index: Int): Any? = key.invoke(index, items[index])
}
