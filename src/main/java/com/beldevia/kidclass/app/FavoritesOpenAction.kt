package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.FavoriteItem

/**
 * Click handler that passes the whole favorite item, not just its id.
 */
private class FavoritesOpenAction(
    private val onEvent: (Event) -> Unit,
    private val item: FavoriteItem,
) : () -> Unit {
    override fun invoke() = onEvent(Event.OpenFavorite(item))
}
