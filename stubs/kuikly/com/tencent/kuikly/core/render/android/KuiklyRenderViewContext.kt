// Stands in for the Kuikly framework: the render view's context handed to the host's adapters.
package com.tencent.kuikly.core.render.android

import android.content.Context

class KuiklyRenderViewContext(val context: Context)
