// Stands in for the Kuikly framework: the android.view.Views a page's composables become.
package com.tencent.kuikly.compose

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.tencent.kuikly.compose.foundation.gestures.DraggableElement
import com.tencent.kuikly.compose.foundation.gestures.Orientation
import com.tencent.kuikly.compose.foundation.layout.Arranged
import com.tencent.kuikly.compose.ui.geometry.Size
import com.tencent.kuikly.compose.ui.graphics.CanvasDrawScope
import com.tencent.kuikly.compose.ui.graphics.DrawScope
import com.tencent.kuikly.compose.ui.unit.Density
import kotlinx.coroutines.launch
import kotlin.math.abs

/** Sizes children given as a fraction of this view's room (fillMaxWidth(0.5f) and the like). */
private fun measureFractions(parent: android.view.ViewGroup, widthSpec: Int, heightSpec: Int) {
    val roomWidth = View.MeasureSpec.getSize(widthSpec) - parent.paddingLeft - parent.paddingRight
    val roomHeight = View.MeasureSpec.getSize(heightSpec) - parent.paddingTop - parent.paddingBottom
    for (i in 0 until parent.childCount) {
        val child = parent.getChildAt(i)
        val spec = child.tag as? ViewSpec ?: continue
        val params = child.layoutParams ?: continue
        if (spec.widthFraction > 0f && View.MeasureSpec.getMode(widthSpec) != View.MeasureSpec.UNSPECIFIED) {
            // Truncates, so half of 101 px is 50 here, where Compose's fillMaxWidth rounds to 51.
            params.width = (roomWidth * spec.widthFraction).toInt().coerceAtLeast(0)
        }
        if (spec.heightFraction > 0f && View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.UNSPECIFIED) {
            params.height = (roomHeight * spec.heightFraction).toInt().coerceAtLeast(0)
        }
    }
}

/** Box: children stack, placed by their align modifier or else by [contentGravity]. */
internal open class BoxLayout(context: Context) : FrameLayout(context) {
    var contentGravity: Int = Gravity.TOP or Gravity.START
        set(value) {
            if (field == value) return
            field = value
            for (i in 0 until childCount) getChildAt(i).let { it.layoutParams = layoutParamsFor(this, it) }
        }

    /** BoxWithConstraints: told the room its content has, in pixels. */
    var onConstraints: ((Int, Int) -> Unit)? = null

    var drag: DraggableElement? = null
    var host: KuiklyHost? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var lastPosition = 0f
    private var dragging = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureFractions(this, widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Under an UNSPECIFIED spec this reports the measured size, where Compose's
        // BoxWithConstraints gives an infinite maxWidth or maxHeight.
        onConstraints?.invoke(
            room(widthMeasureSpec, measuredWidth) - paddingLeft - paddingRight,
            room(heightMeasureSpec, measuredHeight) - paddingTop - paddingBottom,
        )
    }

    private fun room(spec: Int, measured: Int) =
        if (MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED) measured else MeasureSpec.getSize(spec)

    // draggable: a move past the touch slop along the drag axis takes the gesture from the children.
    private fun position(event: MotionEvent, drag: DraggableElement) =
        if (drag.orientation == Orientation.Horizontal) event.rawX else event.rawY

    private fun pastSlop(event: MotionEvent, drag: DraggableElement): Boolean {
        val dx = abs(event.rawX - downX)
        val dy = abs(event.rawY - downY)
        return if (drag.orientation == Orientation.Horizontal) dx > touchSlop && dx > dy else dy > touchSlop && dy > dx
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        val drag = drag?.takeIf { it.enabled } ?: return super.onInterceptTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> if (!dragging && pastSlop(event, drag)) {
                dragging = true
                lastPosition = position(event, drag)
            }
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val drag = drag?.takeIf { it.enabled } ?: return super.onTouchEvent(event)
        val host = host ?: return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                lastPosition = position(event, drag)
            }
            MotionEvent.ACTION_MOVE -> {
                // A drag that starts here, with no child having taken the down, also dispatches
                // the slop distance. With a slop of 8 and a 20 px move this dispatches 20, where
                // Compose's draggable gives 12.
                if (!dragging && pastSlop(event, drag)) dragging = true
                if (dragging) {
                    val now = position(event, drag)
                    host.guard { drag.state.dispatchRawDelta(now - lastPosition) }
                    lastPosition = now
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                // The velocity is always 0 here; Compose's draggable passes the fling velocity.
                host.scope.launch { drag.onDragStopped(this, 0f) }
            }
        }
        return true
    }
}

/** Row and Column: a LinearLayout with Compose's arrangements. */
internal class LinearBox(context: Context, vertical: Boolean) : LinearLayout(context) {
    private var mainGravity = Gravity.NO_GRAVITY
    private var crossGravity = Gravity.NO_GRAVITY
    private var spaceBetween = false

    init {
        orientation = if (vertical) VERTICAL else HORIZONTAL
        isBaselineAligned = false
    }

    fun arrange(arrangement: Arranged, spacingPx: Int) {
        mainGravity = arrangement.gravity
        spaceBetween = arrangement.spaceBetween
        if (spacingPx > 0) {
            dividerDrawable = GradientDrawable().apply { setSize(spacingPx, spacingPx) }
            showDividers = SHOW_DIVIDER_MIDDLE
        } else {
            showDividers = SHOW_DIVIDER_NONE
        }
        applyGravity()
    }

    fun align(crossGravity: Int) {
        this.crossGravity = crossGravity
        applyGravity()
    }

    private fun applyGravity() {
        gravity = if (orientation == VERTICAL) {
            (mainGravity and Gravity.VERTICAL_GRAVITY_MASK) or (crossGravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)
        } else {
            (mainGravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) or (crossGravity and Gravity.VERTICAL_GRAVITY_MASK)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureFractions(this, widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    // SpaceBetween: the children are laid out from the start, then the room left is shared out
    // between them.
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (!spaceBetween) return
        val shown = (0 until childCount).map { getChildAt(it) }.filter { it.visibility != GONE }
        if (shown.size < 2) return
        val vertical = orientation == VERTICAL
        val used = shown.sumOf {
            val params = it.layoutParams as MarginLayoutParams
            if (vertical) it.measuredHeight + params.topMargin + params.bottomMargin
            else it.measuredWidth + params.leftMargin + params.rightMargin
        }
        val room = if (vertical) height - paddingTop - paddingBottom else width - paddingLeft - paddingRight
        // Integer division drops the remainder. Room 100, used 61 and three children give a gap of
        // 19, which leaves the last child 1 px short of the end. Compose spreads 19.5 and rounds,
        // so its last child ends flush.
        val gap = (room - used).coerceAtLeast(0) / (shown.size - 1)
        shown.forEachIndexed { i, child ->
            if (vertical) child.offsetTopAndBottom(i * gap) else child.offsetLeftAndRight(i * gap)
        }
    }
}

/** Image: sized by the image adapter's drawable size when no modifier sizes it. */
internal class KImageView(context: Context) : ImageView(context) {
    var source: String? = null
    var naturalWidth = 0f
    var naturalHeight = 0f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (drawable == null || naturalWidth <= 0f || naturalHeight <= 0f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        setMeasuredDimension(
            resolveSize(naturalWidth.toInt() + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(naturalHeight.toInt() + paddingTop + paddingBottom, heightMeasureSpec),
        )
    }
}

/** Canvas: runs the page's drawing lambda on the view's canvas. */
internal class CanvasView(context: Context) : View(context) {
    var onDrawBlock: (DrawScope.() -> Unit)? = null
    var density: Density? = null

    override fun onDraw(canvas: Canvas) {
        val block = onDrawBlock ?: return
        val density = density ?: return
        CanvasDrawScope(canvas, Size(width.toFloat(), height.toFloat()), density).block()
    }
}
