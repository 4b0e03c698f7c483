// Stands in for the Kuikly framework: names a page class so the page entry can find it.
package com.tencent.kuikly.core.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Page(val name: String)
