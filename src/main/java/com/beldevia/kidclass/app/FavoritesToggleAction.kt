package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.FavoriteItem

/**
 * Sends only the episode id; other fields of the item are dropped.
 */
private class FavoritesToggleAction(
    private val onEvent: (Event) -> Unit,
    private val item: FavoriteItem,
) : () -> Unit {
    override fun invoke() = onEvent(Event.ToggleFavorite(item.episodeId))
}
