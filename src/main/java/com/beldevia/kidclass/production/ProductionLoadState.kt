/*
 * Models snapshot loading as pending, loaded with a snapshot, or failed with a category string.
 */
package com.beldevia.kidclass.production

sealed interface ProductionLoadState {
    data object Loading : ProductionLoadState
    data class Loaded(val snapshot: ProductionSnapshot) : ProductionLoadState
    data class Failed(val category: String) : ProductionLoadState
}
