package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.RedemptionItem

/**
 * Adapts a list index to the content type of the redemption item at that index.
 */
private class RedemptionContentType(
  private val contentType: (RedemptionItem) -> Any?,
  private val items: List<RedemptionItem>,
) : (Int) -> Any? {
  /**
   * The index must be within items, or the list lookup throws.
   */
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}
