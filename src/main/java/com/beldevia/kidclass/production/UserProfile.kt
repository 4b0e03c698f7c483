/*
 * Bundles a user id, a masked phone string, a ChildProfile and a region dataset version.
 */
package com.beldevia.kidclass.production

data class UserProfile(
    val userId: String,
    val phoneMasked: String,
    val child: ChildProfile,
    val regionDatasetVersion: String,
)
