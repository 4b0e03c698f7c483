/*
 * Holds one feature's loaded content, loading flag, requested key and failure kind.
 */
package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.ApiFailureKind

data class FeatureProjection<T>(val content: T? = null, val loading: Boolean = false, val requestedKey: String? = null, val failure: ApiFailureKind? = null)
