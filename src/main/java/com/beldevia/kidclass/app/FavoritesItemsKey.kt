package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.FavoriteItem

// Maps a lazy list index to the key of the item at that index.
class FavoritesItemsKey(
    private val key: (FavoriteItem) -> Any,
    private val items: List<FavoriteItem>,
) : (Int) -> Any {
    /**
     * Throws for an out-of-range index; keys must be unique across items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
