package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.FavoriteItem

// Maps a lazy list index to the content type of the item at that index.
class FavoritesItemsContentType(
    private val contentType: (FavoriteItem) -> Any?,
    private val items: List<FavoriteItem>,
) : (Int) -> Any? {
    /**
     * The index must lie within the held list, or List.get throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
