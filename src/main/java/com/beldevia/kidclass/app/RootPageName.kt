/*
 * Compile-time constant string that names the root page.
 */
package com.beldevia.kidclass.app

const val ROOT_PAGE_NAME: String = "beldevia_root"
