package com.beldevia.kidclass.app

/**
 * Maps every item to null, so no item gets a distinct key.
 */
object RedemptionsDefaultKey : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? = null
}
