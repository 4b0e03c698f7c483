/*
 * A runtime exception that carries an ApiFailureKind and has a fixed message.
 */
package com.beldevia.kidclass.production

class ProductionRequestException(val kind: ApiFailureKind) : RuntimeException("production request failed")
