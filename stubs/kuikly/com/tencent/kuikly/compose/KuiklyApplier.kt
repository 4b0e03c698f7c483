// Stands in for the Kuikly framework: the Compose applier that builds android.view.Views, and how
// a modifier chain and a text style are set on a view.
package com.tencent.kuikly.compose

import android.graphics.Outline
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.runtime.AbstractApplier
import com.tencent.kuikly.compose.foundation.BackgroundElement
import com.tencent.kuikly.compose.foundation.ClickableElement
import com.tencent.kuikly.compose.foundation.gestures.DraggableElement
import com.tencent.kuikly.compose.foundation.layout.AlignElement
import com.tencent.kuikly.compose.foundation.layout.FillElement
import com.tencent.kuikly.compose.foundation.layout.OffsetElement
import com.tencent.kuikly.compose.foundation.layout.OffsetPxElement
import com.tencent.kuikly.compose.foundation.layout.PaddingElement
import com.tencent.kuikly.compose.foundation.layout.SizeElement
import com.tencent.kuikly.compose.foundation.layout.WeightElement
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.ZIndexElement
import com.tencent.kuikly.compose.ui.draw.AlphaElement
import com.tencent.kuikly.compose.ui.draw.ClipElement
import com.tencent.kuikly.compose.ui.graphics.Brush
import com.tencent.kuikly.compose.ui.graphics.GraphicsLayerElement
import com.tencent.kuikly.compose.ui.graphics.GraphicsLayerScope
import com.tencent.kuikly.compose.ui.graphics.Shape
import com.tencent.kuikly.compose.ui.graphics.SolidColor
import com.tencent.kuikly.compose.ui.graphics.VerticalGradient
import com.tencent.kuikly.compose.ui.text.TextStyle
import com.tencent.kuikly.compose.ui.text.style.TextAlign
import com.tencent.kuikly.compose.ui.unit.Density

/** Compose nodes are android.view.Views; children are added bottom-up, with layout params from their modifiers. */
class KuiklyApplier internal constructor(root: ViewGroup) : AbstractApplier<View>(root) {
    override fun insertTopDown(index: Int, instance: View) = Unit

    override fun insertBottomUp(index: Int, instance: View) {
        val parent = current as ViewGroup
        parent.addView(instance, index, layoutParamsFor(parent, instance))
    }

    override fun remove(index: Int, count: Int) = (current as ViewGroup).removeViews(index, count)

    override fun move(from: Int, to: Int, count: Int) {
        val group = current as ViewGroup
        val moved = List(count) { group.getChildAt(from + it) }
        group.removeViews(from, count)
        val dest = if (from > to) to else to - count
        moved.forEachIndexed { i, v -> group.addView(v, dest + i) }
    }

    override fun onClear() = (root as ViewGroup).removeAllViews()
}

/** What a view's modifier chain says about its place in its parent; kept in the view's tag. */
internal class ViewSpec {
    var width = ViewGroup.LayoutParams.WRAP_CONTENT
    var height = ViewGroup.LayoutParams.WRAP_CONTENT
    var widthFraction = 0f
    var heightFraction = 0f
    var weight = 0f
    var gravity = -1
    val margin = IntArray(4)
    var clickable = false
}

internal fun layoutParamsFor(parent: ViewGroup, view: View): ViewGroup.LayoutParams {
    val spec = view.tag as? ViewSpec ?: ViewSpec()
    val params = when (parent) {
        is LinearLayout -> LinearLayout.LayoutParams(spec.width, spec.height).apply {
            weight = spec.weight
            if (spec.weight > 0f) {
                if (parent.orientation == LinearLayout.HORIZONTAL) width = 0 else height = 0
            }
            gravity = spec.gravity
        }
        is FrameLayout -> FrameLayout.LayoutParams(spec.width, spec.height).apply {
            gravity = if (spec.gravity != -1) spec.gravity else (parent as? BoxLayout)?.contentGravity ?: -1
        }
        else -> ViewGroup.MarginLayoutParams(spec.width, spec.height)
    }
    params.marginStart = spec.margin[0]
    params.topMargin = spec.margin[1]
    params.marginEnd = spec.margin[2]
    params.bottomMargin = spec.margin[3]
    return params
}

/**
 * Sets [modifier] on [view]. Padding met before anything that gives the view its own box (a size,
 * fill, background, clip or click) lies outside it and becomes a margin; later padding lies inside.
 * The first size or fill met for an axis wins, as in Compose.
 */
internal fun applyModifier(view: View, modifier: Modifier, host: KuiklyHost) {
    val previous = view.tag as? ViewSpec
    val spec = ViewSpec()
    val padding = IntArray(4)
    var boxed = false
    var sizedWidth = false
    var sizedHeight = false
    var translationX = 0f
    var translationY = 0f
    var alpha = 1f
    var zIndex = 0f
    val backgrounds = mutableListOf<Pair<Drawable, IntArray>>()
    var clip: Shape? = null
    var click: ClickableElement? = null
    var drag: DraggableElement? = null
    val layer = LayerScope(host.density)

    for (element in modifier.elements) when (element) {
        is PaddingElement -> {
            val sides = intArrayOf(host.px(element.start), host.px(element.top), host.px(element.end), host.px(element.bottom))
            val target = if (boxed) padding else spec.margin
            for (i in 0..3) target[i] += sides[i]
        }
        is SizeElement -> {
            boxed = true
            if (element.width != null && !sizedWidth) {
                spec.width = host.px(element.width) + padding[0] + padding[2]
                sizedWidth = true
            }
            if (element.height != null && !sizedHeight) {
                spec.height = host.px(element.height) + padding[1] + padding[3]
                sizedHeight = true
            }
        }
        is FillElement -> {
            boxed = true
            if (element.widthFraction != null && !sizedWidth) {
                if (element.widthFraction >= 1f) spec.width = ViewGroup.LayoutParams.MATCH_PARENT
                else spec.widthFraction = element.widthFraction
                sizedWidth = true
            }
            if (element.heightFraction != null && !sizedHeight) {
                if (element.heightFraction >= 1f) spec.height = ViewGroup.LayoutParams.MATCH_PARENT
                else spec.heightFraction = element.heightFraction
                sizedHeight = true
            }
        }
        is WeightElement -> spec.weight = element.weight
        is AlignElement -> spec.gravity = element.gravity
        is OffsetElement -> {
            translationX += host.px(element.x)
            translationY += host.px(element.y)
        }
        is OffsetPxElement -> {
            val offset = element.offset(host.density)
            translationX += offset.x
            translationY += offset.y
        }
        is BackgroundElement -> {
            boxed = true
            backgrounds += backgroundDrawable(element, host) to padding.copyOf()
        }
        is ClipElement -> {
            boxed = true
            clip = element.shape
        }
        is ClickableElement -> {
            boxed = true
            click = element
        }
        is AlphaElement -> alpha *= element.alpha
        is ZIndexElement -> zIndex = element.zIndex
        is GraphicsLayerElement -> element.block(layer)
        is DraggableElement -> drag = element
    }

    view.setPaddingRelative(padding[0], padding[1], padding[2], padding[3])
    view.background = when (backgrounds.size) {
        0 -> null
        1 -> backgrounds[0].first
        else -> LayerDrawable(backgrounds.map { it.first }.toTypedArray()).apply {
            backgrounds.forEachIndexed { i, (_, inset) -> setLayerInsetRelative(i, inset[0], inset[1], inset[2], inset[3]) }
        }
    }
    // Here every corner is clipped with the largest of the four radii, while Compose clips each
    // corner of a RoundedCornerShape with its own radius.
    val radii = (clip as? RoundedCornerShape)?.let { cornerRadii(it, host) }
    if (radii != null) {
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) =
                outline.setRoundRect(0, 0, view.width, view.height, radii.max())
        }
    } else if (previous != null) {
        view.outlineProvider = ViewOutlineProvider.BACKGROUND
    }
    view.clipToOutline = clip != null
    view.alpha = alpha * layer.alpha
    view.translationX = translationX + layer.translationX
    view.translationY = translationY + layer.translationY
    view.translationZ = zIndex
    view.scaleX = layer.scaleX
    view.scaleY = layer.scaleY

    val onClick = click?.takeIf { it.enabled }?.onClick
    spec.clickable = onClick != null
    if (onClick != null) {
        view.setOnClickListener { host.guard(onClick) }
    } else if (previous?.clickable == true) {
        view.setOnClickListener(null)
        view.isClickable = false
    }
    if (view is BoxLayout) {
        view.drag = drag
        view.host = host
    }

    view.tag = spec
    (view.parent as? ViewGroup)?.let { view.layoutParams = layoutParamsFor(it, view) }
}

private class LayerScope(density: Density) : GraphicsLayerScope, Density by density {
    override var scaleX = 1f
    override var scaleY = 1f
    override var alpha = 1f
    override var translationX = 0f
    override var translationY = 0f
}

private fun cornerRadii(shape: RoundedCornerShape, host: KuiklyHost): FloatArray {
    val corners = listOf(shape.topStart, shape.topEnd, shape.bottomEnd, shape.bottomStart).map { host.px(it).toFloat() }
    return FloatArray(8) { corners[it / 2] }
}

private fun backgroundDrawable(element: BackgroundElement, host: KuiklyHost): Drawable {
    val drawable = when (val brush: Brush? = element.brush) {
        is VerticalGradient -> GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, brush.colors.map { it.argb }.toIntArray())
        is SolidColor -> GradientDrawable().apply { setColor(brush.value.argb) }
        else -> GradientDrawable().apply { setColor(element.color.argb) }
    }
    (element.shape as? RoundedCornerShape)?.let { drawable.cornerRadii = cornerRadii(it, host) }
    drawable.alpha = (element.alpha * 255f).toInt().coerceIn(0, 255)
    return drawable
}

/** Sets [style] on a TextView or EditText: colour, size, face (through the font adapter), alignment, line height. */
internal fun applyTextStyle(view: TextView, style: TextStyle, host: KuiklyHost) {
    if (style.color.isSpecified) view.setTextColor(style.color.argb)
    if (style.fontSize.isSpecified) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.textPx(style.fontSize))
    host.typeface(style.fontFamily, style.fontWeight, style.fontStyle) { view.typeface = it }
    val horizontal = when (style.textAlign) {
        TextAlign.Center -> Gravity.CENTER_HORIZONTAL
        TextAlign.End -> Gravity.END
        else -> Gravity.START
    }
    view.gravity = horizontal or (view.gravity and Gravity.VERTICAL_GRAVITY_MASK)
    if (style.lineHeight.isSpecified && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        view.lineHeight = host.textPx(style.lineHeight).toInt().coerceAtLeast(1)
    }
}

internal fun TextView.ellipsize(ellipsis: Boolean) {
    ellipsize = if (ellipsis) TextUtils.TruncateAt.END else null
}
