package com.beldevia.kidclass.preview

/**
 * The release build installs no preview catalog.
 */
object PreviewInstaller {
    fun install() = Unit
}
