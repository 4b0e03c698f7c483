/*
 * Carries profile edits: nickname and regionDatasetVersion are required, while the other fields
 * may be null.
 */
package com.beldevia.kidclass.production

data class UpdateProfile(
    val nickname: String,
    val grade: String?,
    val gender: String?,
    val birthday: String?,
    val provinceCode: String?,
    val cityCode: String?,
    val regionDatasetVersion: String,
)
