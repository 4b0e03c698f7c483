// Stands in for the Kuikly framework: the page context handed to the host's adapters.
package com.tencent.kuikly.core.render.android

class KuiklyContextParams(val pageName: String)
