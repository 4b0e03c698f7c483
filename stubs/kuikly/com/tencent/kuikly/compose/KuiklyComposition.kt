// Stands in for the Kuikly framework: the Compose runtime driving a page's views.
package com.tencent.kuikly.compose

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.platform.LocalConfiguration
import com.tencent.kuikly.compose.ui.platform.LocalDensity
import com.tencent.kuikly.compose.ui.platform.PageConfiguration
import com.tencent.kuikly.compose.ui.text.font.FontFamily
import com.tencent.kuikly.compose.ui.text.font.FontStyle
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.Density
import com.tencent.kuikly.compose.ui.unit.Dp
import com.tencent.kuikly.compose.ui.unit.TextUnit
import com.tencent.kuikly.core.render.android.KuiklyContextParams
import com.tencent.kuikly.core.render.android.KuiklyRenderViewContext
import com.tencent.kuikly.core.render.android.adapter.HRImageLoadOption
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/** The framework's own log lines, through the host's log adapter. */
internal object KuiklyLog {
    private const val TAG = "KuiklyRender"
    fun d(msg: String) = KuiklyRenderAdapterManager.krLogAdapter?.d(TAG, msg) ?: Unit
    fun e(msg: String) = KuiklyRenderAdapterManager.krLogAdapter?.e(TAG, msg) ?: Unit
}

/**
 * A page's composition: a Recomposer on the main looper, a frame clock that posts a frame whenever
 * one is awaited, and global snapshot writes turned into apply notifications.
 * Exceptions from page code go to [onError].
 */
internal class KuiklyComposition(container: ViewGroup, pageName: String, onError: (Throwable) -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each awaited frame is posted straight to the main looper and stamped from uptimeMillis,
     * rather than waiting for the display's vsync through Choreographer as Compose's Android frame
     * clock does.
     */
    private val clock: BroadcastFrameClock = BroadcastFrameClock {
        handler.post { clock.sendFrame(SystemClock.uptimeMillis() * 1_000_000L) }
    }
    private val scope = CoroutineScope(
        SupervisorJob() + handler.asCoroutineDispatcher() + clock + CoroutineExceptionHandler { _, t -> onError(t) },
    )
    private val recomposer = Recomposer(scope.coroutineContext)
    private val composition = Composition(KuiklyApplier(container), recomposer)
    private val host = KuiklyHost(container, pageName, handler, scope, onError)
    private var applyScheduled = false
    private val writeObserver = Snapshot.registerGlobalWriteObserver {
        if (!applyScheduled) {
            applyScheduled = true
            handler.post { applyScheduled = false; Snapshot.sendApplyNotifications() }
        }
    }

    init {
        scope.launch { recomposer.runRecomposeAndApplyChanges() }
    }

    fun setContent(content: @Composable () -> Unit) = composition.setContent {
        CompositionLocalProvider(
            LocalHost provides host,
            LocalDensity provides host.density,
            LocalConfiguration provides host.configuration(),
            content = content,
        )
    }

    fun afterFirstFrame(block: () -> Unit) {
        scope.launch {
            withFrameNanos { }
            block()
        }
    }

    fun pause() = recomposer.pauseCompositionFrameClock()

    fun resume() = recomposer.resumeCompositionFrameClock()

    fun dispose() {
        composition.dispose()
        recomposer.cancel()
        writeObserver.dispose()
        scope.cancel()
    }
}

/** What the page's views need from the framework: context, units, adapters, error reporting. */
internal class KuiklyHost(
    private val container: ViewGroup,
    private val pageName: String,
    private val handler: Handler,
    val scope: CoroutineScope,
    private val onError: (Throwable) -> Unit,
) {
    val context: Context = container.context
    private val metrics = KuiklyRenderAdapterManager.krFontAdapter?.getDisplayMetrics(false)
        ?: context.resources.displayMetrics
    val density: Density = Density(metrics.density)
    private val renderViewContext = KuiklyRenderViewContext(context)

    fun configuration(): PageConfiguration {
        val width = if (container.width > 0) container.width else metrics.widthPixels
        val height = if (container.height > 0) container.height else metrics.heightPixels
        return PageConfiguration(width / metrics.density, height / metrics.density)
    }

    fun px(dp: Dp): Int = (dp.value * metrics.density).roundToInt()

    fun textPx(size: TextUnit): Float =
        (KuiklyRenderAdapterManager.krFontAdapter?.scaleFontSize(size.value) ?: size.value) * metrics.density

    /** Runs a page callback (click, edit, drag); what it throws is reported, not rethrown. */
    fun guard(block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            onError(t)
        }
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
    }

    /** The face of [family] nearest to [weight], through the font adapter; the default face otherwise. */
    fun typeface(family: FontFamily?, weight: FontWeight?, style: FontStyle?, set: (Typeface) -> Unit) {
        val wanted = weight ?: FontWeight.Normal
        val fallback = Typeface.create(
            Typeface.DEFAULT,
            when {
                wanted.weight >= 600 && style == FontStyle.Italic -> Typeface.BOLD_ITALIC
                wanted.weight >= 600 -> Typeface.BOLD
                style == FontStyle.Italic -> Typeface.ITALIC
                else -> Typeface.NORMAL
            },
        )
        val adapter = KuiklyRenderAdapterManager.krFontAdapter
        val font = family?.fonts?.minByOrNull { abs(it.weight.weight - wanted.weight) }
        if (adapter == null || font == null) {
            set(fallback)
            return
        }
        adapter.getTypeface(font.name, KuiklyContextParams(pageName)) { typeface -> onMain { set(typeface ?: fallback) } }
    }

    /** Fetches [src] through the image adapter on the thread adapter's thread; [set] runs on the main thread. */
    fun loadImage(src: String, set: (Drawable?, Float, Float) -> Unit) {
        val adapter = KuiklyRenderAdapterManager.krImageAdapter ?: return set(null, 0f, 0f)
        val fetch = {
            adapter.fetchDrawable(HRImageLoadOption(src)) { drawable ->
                val width = drawable?.let { adapter.getDrawableWidth(renderViewContext, it) } ?: 0f
                val height = drawable?.let { adapter.getDrawableHeight(renderViewContext, it) } ?: 0f
                onMain { set(drawable, width, height) }
            }
        }
        val threads = KuiklyRenderAdapterManager.krThreadAdapter ?: return guard(fetch)
        threads.executeOnSubThread {
            try {
                fetch()
            } catch (t: Throwable) {
                onMain { onError(t) }
            }
        }
    }
}

internal val LocalHost = staticCompositionLocalOf<KuiklyHost> { error("not inside a Kuikly page") }

/** Emits one view: [factory] makes it, [modifier] and [update] keep it current. */
@Composable
internal fun <V : View> Node(
    factory: (Context) -> V,
    modifier: Modifier,
    update: Updater<V>.(KuiklyHost) -> Unit = {},
    content: @Composable () -> Unit = {},
) {
    val host = LocalHost.current
    ComposeNode<V, KuiklyApplier>(
        factory = { factory(host.context) },
        update = {
            set(modifier) { applyModifier(this, it, host) }
            update(host)
        },
        content = content,
    )
}
