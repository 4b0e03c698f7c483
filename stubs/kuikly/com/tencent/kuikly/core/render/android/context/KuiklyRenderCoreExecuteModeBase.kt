// Stands in for the Kuikly framework: how page code runs (here always on the JVM, in process).
package com.tencent.kuikly.core.render.android.context

class KuiklyRenderCoreExecuteModeBase private constructor(val mode: String) {
    override fun toString(): String = mode

    companion object {
        val JVM = KuiklyRenderCoreExecuteModeBase("JVM")
    }
}
