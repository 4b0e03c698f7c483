// Stands in for the Kuikly framework: the native scroll position behind a scrollable state.
package com.tencent.kuikly.compose.scroller

import android.view.View

class KuiklyInfo {
    var contentOffset: Int = 0
    var composeOffset: Int = 0
    var currentContentSize: Int = 0
    var scrollView: View? = null
}

abstract class KuiklyScrollableState {
    internal val info = KuiklyInfo()
}

val KuiklyScrollableState.kuiklyInfo: KuiklyInfo get() = info
