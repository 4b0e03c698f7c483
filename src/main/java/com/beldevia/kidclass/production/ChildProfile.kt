/*
 * Value holder with a required id and nickname; all other fields are nullable.
 */
package com.beldevia.kidclass.production

data class ChildProfile(
    val id: String, val nickname: String, val grade: String?, val gender: String?,
    val birthday: String?, val provinceCode: String?, val cityCode: String?,
)
