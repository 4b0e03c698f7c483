// Stands in for the Kuikly framework: the host adapters the renderer calls.
package com.tencent.kuikly.core.render.android.adapter

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import com.tencent.kuikly.core.render.android.KuiklyContextParams
import com.tencent.kuikly.core.render.android.KuiklyRenderViewContext

/** Slots the host fills before the first page is attached. */
object KuiklyRenderAdapterManager {
    var krImageAdapter: IKRImageAdapter? = null
    var krFontAdapter: IKRFontAdapter? = null
    var krLogAdapter: IKRLogAdapter? = null
    var krRouterAdapter: IKRRouterAdapter? = null
    var krThreadAdapter: IKRThreadAdapter? = null
    var krUncaughtExceptionHandlerAdapter: IKRUncaughtExceptionHandlerAdapter? = null
}

/** One image source: `asset://`, `cover://`, `avatar://` or a `data:` URI. */
class HRImageLoadOption(val src: String) {
    val isBase64: Boolean
        get() = src.startsWith("data:") && src.contains(";base64,")
}

interface IKRImageAdapter {
    fun fetchDrawable(imageLoadOption: HRImageLoadOption, callback: (Drawable?) -> Unit)
    fun getDrawableWidth(kuiklyRenderViewContext: KuiklyRenderViewContext, drawable: Drawable): Float
    fun getDrawableHeight(kuiklyRenderViewContext: KuiklyRenderViewContext, drawable: Drawable): Float
}

interface IKRFontAdapter {
    fun getTypeface(fontFamily: String, result: (Typeface?) -> Unit)
    fun getTypeface(fontFamily: String, contextParams: KuiklyContextParams?, result: (Typeface?) -> Unit)
    fun getDisplayMetrics(useHostMetrics: Boolean?): DisplayMetrics?
    fun scaleFontSize(fontSize: Float): Float
}

interface IKRLogAdapter {
    fun d(tag: String, msg: String)
    fun e(tag: String, msg: String)
}

interface IKRRouterAdapter {
    fun openPage(context: Context, pageName: String, pageData: org.json.JSONObject)
    fun closePage(context: Context)
}

interface IKRThreadAdapter {
    fun executeOnSubThread(task: () -> Unit)
    fun stackSize(): Long
}

interface IKRUncaughtExceptionHandlerAdapter {
    fun uncaughtException(throwable: Throwable)
}
