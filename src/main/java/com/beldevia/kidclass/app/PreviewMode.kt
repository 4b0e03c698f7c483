/*
 * Holds the process-wide preview source. install takes only non-null values, so once active it
 * stays true.
 */
package com.beldevia.kidclass.app

object PreviewMode {
    /** 经 install 安装的预览数据源；为空表示未处于预览模式。 */
    var catalog: PreviewCatalog? = null
        private set

    val active: Boolean
        get() = catalog != null

    fun install(value: PreviewCatalog) {
        catalog = value
    }
}
