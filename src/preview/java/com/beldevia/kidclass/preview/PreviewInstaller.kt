package com.beldevia.kidclass.preview

import com.beldevia.kidclass.app.PreviewMode

/**
 * The preview build (mvn -Ppreview) installs the sample catalog: the app starts signed in and
 * answers from sample data, without a server. A second install keeps the catalog already there.
 */
object PreviewInstaller {
    fun install() {
        if (!PreviewMode.active) PreviewMode.install(SamplePreviewCatalog())
    }
}
