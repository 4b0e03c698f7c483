package com.beldevia.kidclass.app

// Default content type for lazy items: every item gets none.
object FavoritesItemsDefaultKey : (Any?) -> Any? {
    /**
     * A null content type puts every item in one reuse group.
     */
    override fun invoke(item: Any?): Any? = null
}
