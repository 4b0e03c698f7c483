/*
 * Holds an optional update command, pending operation id and failure kind, all null by default.
 */
package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.ApiFailureKind
import com.beldevia.kidclass.production.UpdateProfile

data class ProfileUpdateState(
    val command: UpdateProfile? = null,
    val pendingOperationId: String? = null,
    val failure: ApiFailureKind? = null,
)
