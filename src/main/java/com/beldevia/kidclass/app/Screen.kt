/*
 * Lists the five screens the app can be in, as fixed enum constants.
 */
package com.beldevia.kidclass.app

enum class Screen {
    Login,
    Catalog,
    SeriesDetail,
    Loading,
    Error,
}
