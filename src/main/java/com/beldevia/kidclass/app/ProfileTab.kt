/*
 * Defines six fixed profile sections; each constant's ordinal follows the listed order.
 */
package com.beldevia.kidclass.app

enum class ProfileTab {
    Personal,
    Redemptions,
    Company,
    Feedback,
    Settings,
    Favorites,
}
